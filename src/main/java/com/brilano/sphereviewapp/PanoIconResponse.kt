/*
 * Second step of a pano share. It takes the downloaded icon bytes, decodes them into a Bitmap and
 * has the activity make a thumbnail. It then calls shareWithImage with the url, title, description
 * and type held by the PanoInfoShareHandler that started the download. If the download failed, img
 * is null and no share happens.
 */
package com.brilano.sphereviewapp

import android.graphics.BitmapFactory
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

class PanoIconResponse(
    val owner: PanoInfoShareHandler
): (Request, Response, Result<ByteArray, FuelError>) -> Unit {
    override fun invoke(req: Request, res: Response, result: Result<ByteArray, FuelError>) {
        // Destructuring yields the bytes and the error, and only the bytes are checked.
        val (img, iconError) = result
        if(img != null) {
            val bitmap = BitmapFactory.decodeByteArray(
                img,
                0,
                img.size
            )
            val thumbBmp = owner.activity.createBitmapThumbnail(bitmap)
            owner.activity.shareWithImage(
                owner.url,
                owner.title,
                owner.description,
                owner.type,
                thumbBmp
            )
        }
    }

}
