/*
 * Checks location handling against the shadow LocationManager. The GPS check screen must toast a
 * fix taken from the network provider's last known location once location permissions are granted,
 * even when the other permissions it asked for are denied. The navigation service must keep one
 * GPS listener across repeated start commands and remove it when destroyed. Permissions are
 * granted on the shadow application before the screen or service is built, so their setup code
 * already sees them.
 */
package com.brilano.sphereviewapp

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import com.brilano.sphereviewapp.Activity._new.MyNavigationService
import com.brilano.sphereviewapp.Activity._new.TestGPSLoactionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The GPS check screen and the navigation service: location fixes. */
class GpsLocationTest : AppTest() {

    /**
     * A getter, so each use takes the shadow of the service as it is at that moment.
     */
    private val locations get() = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    private fun grantLocation() = shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    @Test
    fun gpsCheckShowsAFixOnceLocationIsGrantedThoughStorageIsDenied() {
        grantLocation()
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // The longitude 110.32 is the text later awaited in the toast, so the two values must
        // change together.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 20.04; longitude = 110.32 })
        val controller = Robolectric.buildActivity(TestGPSLoactionActivity::class.java).setup()
        val check = controller.get()
        val asked = shadowOf(check).lastRequestedPermission
        // Answers whatever the screen asked for: each name containing LOCATION is granted and
        // every other is denied. For example, a request for fine location and external storage
        // yields granted, denied.
        val results = asked.requestedPermissions.map {
            if (it.contains("LOCATION")) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }.toIntArray()
        check.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results)
        waitFor { ShadowToast.getTextOfLatestToast()?.contains("110.32") == true }
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Location Ok"))
        controller.pause().stop().destroy()
    }

    @Test
    fun navigationServiceListensOnceHoweverOftenStartedAndStopsWhenDestroyed() {
        grantLocation()
        // One created service gets two start commands with start ids 1 and 2; the count of one
        // below shows the second added no listener.
        val service = Robolectric.buildService(MyNavigationService::class.java).create().startCommand(0, 1).startCommand(0, 2)
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
        service.destroy()
        assertEquals(0, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size)
    }
}
