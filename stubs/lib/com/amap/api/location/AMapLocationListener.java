// A stand-in for the AMap location SDK's AMapLocationListener (com.amap.api.location), written from
// its callers.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
