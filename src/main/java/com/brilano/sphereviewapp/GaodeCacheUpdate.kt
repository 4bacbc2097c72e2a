/*
 * Runs on the UI thread and stores one fix's latitude and longitude, narrowed from Double to
 * Float, in the activity's Cache_Lat and Cache_Lng.
 */
package com.brilano.sphereviewapp

import com.amap.api.location.AMapLocation

class GaodeCacheUpdate(
    val owner: GaodeLocationListener,
    val location: AMapLocation
): Runnable {
    override fun run() {
        owner.activity.Cache_Lat = location.latitude.toFloat()
        owner.activity.Cache_Lng = location.longitude.toFloat()
    }
}
