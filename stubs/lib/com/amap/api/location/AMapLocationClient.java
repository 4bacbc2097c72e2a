// A stand-in for the AMap location SDK's AMapLocationClient (com.amap.api.location), written from
// its callers. It hands the work on to the platform's LocationManager: startLocation (from any
// thread) asks an enabled provider on the main looper, first gives the provider's last known
// location if there is one, and each Location the platform reports reaches the listener as an
// AMapLocation with errorCode 0. With no enabled provider or no location permission the listener
// gets an AMapLocation with a non-zero errorCode and errorInfo saying why.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AMapLocationClient {

    private static final int ERROR_NO_PERMISSION = 12;
    private static final int ERROR_NO_PROVIDER = 13;

    private static final long UPDATE_INTERVAL_MS = 2000L;

    private static String apiKey;
    private static boolean privacyContains;
    private static boolean privacyShown;
    private static boolean privacyAgreed;

    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option;
    private AMapLocationListener listener;
    private boolean destroyed;

    private final LocationListener platformListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(new AMapLocation(location));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static void setApiKey(String key) {
        apiKey = key;
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyContains = isContains;
        privacyShown = isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            requestUpdates();
        } else {
            mainHandler.post(this::requestUpdates);
        }
    }

    public void stopLocation() {
        locationManager.removeUpdates(platformListener);
    }

    public void onDestroy() {
        destroyed = true;
        stopLocation();
        listener = null;
    }

    private void requestUpdates() {
        if (destroyed) {
            return;
        }
        String provider = pickProvider();
        if (provider == null) {
            deliver(new AMapLocation(LocationManager.PASSIVE_PROVIDER, ERROR_NO_PROVIDER, "no location provider is enabled"));
            return;
        }
        try {
            locationManager.removeUpdates(platformListener);
            Location last = locationManager.getLastKnownLocation(provider);
            if (last != null) {
                deliver(new AMapLocation(last));
            }
            locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, 0f, platformListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            deliver(new AMapLocation(provider, ERROR_NO_PERMISSION, "no location permission: " + e.getMessage()));
        }
    }

    /** An enabled provider: network first in Battery_Saving mode, else GPS first; else any enabled one. */
    private String pickProvider() {
        List<String> enabled = locationManager.getProviders(true);
        if (enabled == null || enabled.isEmpty()) {
            return null;
        }
        List<String> order = new ArrayList<>();
        if (option != null && option.getLocationMode() == AMapLocationClientOption.AMapLocationMode.Battery_Saving) {
            order.addAll(Arrays.asList(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER));
        } else {
            order.addAll(Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER));
        }
        order.add(LocationManager.PASSIVE_PROVIDER);
        for (String provider : order) {
            if (enabled.contains(provider)) {
                return provider;
            }
        }
        return enabled.get(0);
    }

    private void deliver(AMapLocation location) {
        AMapLocationListener target = listener;
        if (target != null) {
            target.onLocationChanged(location);
        }
    }
}
