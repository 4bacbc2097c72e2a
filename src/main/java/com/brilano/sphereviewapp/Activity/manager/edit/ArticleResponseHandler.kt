/*
 * Loads an existing article into the editor. A response is applied only when it has data, no error
 * and code 200. On the UI thread it copies the title, type, cover URLs and article onto the
 * activity, and adds the video when content is present. It then fills the title field and cover
 * image, and moves the type spinner to the loaded type. Any other outcome is only printed.
 */
package com.brilano.sphereviewapp.Activity.manager.edit

import android.widget.TextView
import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.brilano.sphereviewapp.fragment.Constraint

class ArticleResponseHandler (val activity: VideoEditActivity): (Request, Response, Result<VideoEditActivity.ArticleRes, FuelError>) -> Unit {
    override fun invoke(req: Request, res: Response, result: Result<VideoEditActivity.ArticleRes, FuelError>) {
        val (res, err) = result
        if(res != null && err == null && res.code == 200){
            res.data?.let {article_obj ->
                activity.runOnUiThread {
                    activity.title = article_obj.title
                    activity.type_id = article_obj.type_id
                    activity.article_obj = article_obj
                    // Only the first image supplies the cover; with no images the earlier cover
                    // URLs stay.
                    if(article_obj.image_list.size>0){
                        activity.coverUrl = article_obj.image_list.first().cover_url
                        activity.coverFullUrl = article_obj.image_list.first().full_cover_url

                    }
                    if(article_obj.content.isNotEmpty()){
                        println("addVideo(${Constraint.serverUrl}/${article_obj.content})")
                        activity.addVideo("${Constraint.serverUrl}/${article_obj.content}")
                    }
                    activity.getTitleEditText().setText(activity.title, TextView.BufferType.EDITABLE)
                    Glide.with(activity).load(activity.coverFullUrl).into(activity.getCover_imageView())
                    // If the tags arrive after this, the spinner is built later and keeps this
                    // type_id, because it is found among the tags.
                    if(activity.typeSpinner != null && activity.tags.isNotEmpty()){
                        for(i in 0 until activity.tags.size){
                            if(activity.tags[i].id == activity.type_id) {
                                activity.typeSpinner!!.setSelection(i, true)
                                break
                            }

                        }
                    }

                }
            }

        }else{
            println("something error ...")
        }
    }
}
