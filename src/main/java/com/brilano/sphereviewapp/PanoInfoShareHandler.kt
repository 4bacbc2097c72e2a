/*
 * First step of a pano share. It holds the share fields and receives the parsed PanoInfo. If that
 * info has data with a non-empty icon_src, it starts a Fuel GET of the icon and hands the response
 * to a PanoIconResponse, which reads these fields back. A request error, null data or an empty
 * icon_src ends the share silently.
 */
package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

class PanoInfoShareHandler(
    val activity: ShareSheetActivity,
    val url: String,
    val title: String,
    val description: String,
    val type: Int
): (Request, Response, Result<MainActivity.PanoInfo, FuelError>) -> Unit{
    override fun invoke(
        req: Request,
        res: Response,
        result: Result<MainActivity.PanoInfo, FuelError>
    ) {
        val (panoInfo, panoInfoErr) = result
        // The cast throws ClassCastException if data is some type other than PanoInfoData.
        if(panoInfo?.data != null && (panoInfo.data as MainActivity.PanoInfoData).icon_src.isNotEmpty()) {
            Fuel.get(
                (panoInfo.data as MainActivity.PanoInfoData).icon_src
            ).response(
                PanoIconResponse(this)
            )
        }
    }

}
