/*
 * Finishes a Weibo share once the thumbnail download returns. On an error or missing bytes it
 * posts ShareFailureToast to the UI thread. Otherwise it sets the bytes as the web object's
 * thumbnail, attaches the object to the message and shares it through the activity's mWBAPI.
 */
package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import com.sina.weibo.sdk.api.WebpageObject
import com.sina.weibo.sdk.api.WeiboMultiMessage

class ShareWeiboResultHandler(
    val activity: ShareSheetActivity,
    val webObject: WebpageObject,
    val message: WeiboMultiMessage
): (Result<ByteArray, FuelError>) -> Unit {
    override fun invoke(result: Result<ByteArray, FuelError> ) {
        val data = result.component1()
        val e = result.component2()
        // A failure is reported if either an error is present or the body is null, even when the
        // other looks fine.
        if( e != null || data == null ){
            activity.runOnUiThread(
                ShareFailureToast(this)
            )
        }
        else{
            webObject.thumbData = data
            message.mediaObject = webObject
            // When mWBAPI is null, nothing is shared and no toast is shown.
            activity.mWBAPI?.shareMessage(message,false)
        }
    }
}
