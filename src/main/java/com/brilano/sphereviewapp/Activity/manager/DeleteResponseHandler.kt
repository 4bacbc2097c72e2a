/*
 * Fuel response callbacks for the two delete flows; each forwards the decoded result to the UI
 * thread, where a result runnable updates the list. DeleteResponseHandler pairs with DeleteTask
 * and DeleteResultRunnable, VideosDeleteResponseHandler with DeleteTimerTask and
 * VideosDeleteResultRunnable.
 */
package com.brilano.sphereviewapp.Activity.manager

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.brilano.sphereviewapp.Activity.manager.edit.NewsEditActivity

internal class DeleteResponseHandler(val task: DeleteTask): (Request, Response, Result<NewsEditActivity.SimpleData, FuelError>) -> Unit {
    override fun invoke(req: Request, res: Response, result: Result<NewsEditActivity.SimpleData, FuelError>) {
        // Posting to the UI thread lets the runnable touch views; nothing runs if the fragment has
        // lost its activity.
        task.action.fragment.activity?.runOnUiThread(DeleteResultRunnable(this,result))
    }
}

internal class VideosDeleteResponseHandler(val timerTask: DeleteTimerTask) : (Request,
                                                                        Response,
                                                                        Result<NewsEditActivity.SimpleData, FuelError>) -> Unit {
    override fun invoke(req: Request,
                        res: Response,
                        result: Result<NewsEditActivity.SimpleData, FuelError>) {
        // Same hop as above, reaching the fragment through the timer task's handler.
        timerTask.handler.fragment.activity?.runOnUiThread(VideosDeleteResultRunnable(this,result))
    }
}
