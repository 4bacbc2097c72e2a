// A stand-in for the AMap location SDK's AMapLocation (com.amap.api.location), written from its
// callers: a platform Location plus an error code (0 = a fix) and an error text.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

    private int errorCode;
    private String errorInfo = "success";

    /** A fix reported by the platform; errorCode 0. */
    public AMapLocation(Location location) {
        super(location);
    }

    /** No fix: errorCode is non-zero and errorInfo says why. */
    AMapLocation(String provider, int errorCode, String errorInfo) {
        super(provider);
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}
