package com.brilano.sphereviewapp

import com.amap.api.location.AMapLocation

/**
 * Copies a location fix into the activity's cached coordinates.
 */
class GaodeCacheUpdate(
    val owner: GaodeLocationListener,
    val location: AMapLocation
): Runnable {
    override fun run() {
        // Double to Float keeps about seven significant digits, e.g. 110.3312345678 becomes about
        // 110.33124.
        val lat = location.latitude.toFloat()
        val lng = location.longitude.toFloat()
        owner.activity.Cache_Lat = lat
        owner.activity.Cache_Lng = lng
    }
}
