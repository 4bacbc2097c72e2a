/*
 * Runs as a started service that logs GPS locations to standard output. If the fine or the coarse
 * location permission is missing, it only logs and does nothing more. Otherwise it registers the
 * locationListener field for GPS updates and prints the last known fix. It returns START_STICKY in
 * both cases, so the system may recreate it after killing it. onDestroy unregisters that same
 * listener instance, and the service cannot be bound because onBind returns null.
 */
package com.brilano.sphereviewapp.Activity._new

import android.Manifest
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder

import androidx.core.app.ActivityCompat

class MyNavigationService : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
    }

    /**
     * Kept as a field so that onDestroy can pass the same instance to removeUpdates.
     */
    private val locationListener = LocationListener { location ->
        println("监听器启动>>>")
        println(location)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        // Both permissions must be granted; if either one is denied, no updates are requested.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            println("没有权限>>>")
            return START_STICKY
        }

        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // GPS only, at most every 1000 ms or after 0.1 m of movement. A repeated start command
        // registers the same listener again, which replaces its earlier request; onDestroy removes it.
        locationManager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            1000,
            0.1f,
            locationListener
        )

        println("开始获取地理信息>>>")
        // This can be null when GPS has no cached fix, and then only the start and end markers are
        // printed.
        val lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)

        if (lastLocation != null) {
            println(">>>>>>>>>>>>>>>>>>")
            println(">>>>>>>>>>>>>>>>>>")
            println(">>>>>>>>>>>>>>>>>>")
            println(lastLocation)
            println(">>>>>>>>>>>>>>>>>>")
        }
        println("获取地理信息结束>>>")

        return START_STICKY
    }

    override fun onDestroy() {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
        super.onDestroy()
    }
}
