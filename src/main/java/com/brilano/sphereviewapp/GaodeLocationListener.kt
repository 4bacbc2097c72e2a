/*
 * Receives AMap location callbacks for MainActivity. A null location is ignored. A fix with error
 * code 0 is printed and posted to the UI thread as a GaodeCacheUpdate. Any other code only prints
 * the code and its error info, leaving the cached coordinates unchanged.
 */
package com.brilano.sphereviewapp

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener

class GaodeLocationListener(val activity: MainActivity): AMapLocationListener{

    override fun onLocationChanged(amapLocation: AMapLocation?) {
        if (amapLocation != null) {
            // Zero is the only code that updates the cache.
            if (amapLocation.errorCode == 0) {
                //可在其中解析amapLocation获取相应内容。
                println("""
                            Location Ok:
                             ${amapLocation.latitude}
                            ${amapLocation.longitude}
                        """)
                // Posting keeps the Cache_Lat and Cache_Lng writes on the UI thread, whichever
                // thread delivers the callback.
                activity.runOnUiThread(
                    GaodeCacheUpdate(this, amapLocation)
                )
            }else {
                //定位失败时，可通过ErrCode（错误码）信息来确定失败的原因，errInfo是错误信息。
                println("""AmapError","location Error, ErrCode:
                                ${amapLocation.errorCode}
                                ${amapLocation.errorInfo}""")
            }
        }
    }

}
