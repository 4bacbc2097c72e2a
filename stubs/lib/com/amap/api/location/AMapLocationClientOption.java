// A stand-in for the AMap location SDK's AMapLocationClientOption (com.amap.api.location), written
// from its callers: the purpose, mode and address choices given to AMapLocationClient.
package com.amap.api.location;

public class AMapLocationClientOption {

    public enum AMapLocationPurpose {
        SignIn
    }

    /** Battery_Saving asks the platform's network provider first (see AMapLocationClient). */
    public enum AMapLocationMode {
        Battery_Saving
    }

    private AMapLocationPurpose locationPurpose;
    private AMapLocationMode locationMode;
    private boolean needAddress;

    public AMapLocationPurpose getLocationPurpose() {
        return locationPurpose;
    }

    public void setLocationPurpose(AMapLocationPurpose locationPurpose) {
        this.locationPurpose = locationPurpose;
    }

    public AMapLocationMode getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(AMapLocationMode locationMode) {
        this.locationMode = locationMode;
    }

    /** No addresses are looked up here: a location carries coordinates only. */
    public boolean isNeedAddress() {
        return needAddress;
    }

    public void setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }
}
