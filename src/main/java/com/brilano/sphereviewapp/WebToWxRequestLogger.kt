package com.brilano.sphereviewapp

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

/**
 * Prints only the request URL and the response; the result body is not used. The request itself
 * is not printed: Fuel cannot read a sent form body again, and printing it throws.
 */
object WebToWxRequestLogger: (Request, Response, Result<ByteArray, FuelError>)->Unit {
    override fun invoke(req: Request, res: Response, result: Result<ByteArray, FuelError>) {
        println(req.url)
        println(res)
    }
}
