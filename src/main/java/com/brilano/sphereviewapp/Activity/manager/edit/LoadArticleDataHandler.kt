package com.brilano.sphereviewapp.Activity.manager.edit

import android.text.Html
import android.widget.TextView
import com.bumptech.glide.Glide
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

/**
 * Fills NewsEditActivity from the loaded article: title, type, cover and the paragraphs that
 * checkArticleData wrote into content (text or image, each optionally inside a link).
 */
internal class LoadArticleDataHandler(val activity: NewsEditActivity) : (Request, Response, Result<NewsEditActivity.ArticleRes, FuelError>) -> Unit {
    override fun invoke(req: Request, res: Response, result: Result<NewsEditActivity.ArticleRes, FuelError>) {
        val (res, err) = result
        // Only a 200 code without an error counts; null data leaves the screen unchanged.
        if (res == null || err != null || res.code != 200) {
            println(err)
            return
        }
        val article = res.data ?: return
        activity.runOnUiThread {
            activity.article_obj = article
            activity.title = article.title
            activity.titleEditText.setText(article.title, TextView.BufferType.EDITABLE)
            activity.type_id = article.type_id
            val index = activity.tags.indexOfFirst { it.id == article.type_id }
            if (index >= 0) activity.typeSpinner?.setSelection(index)
            if (article.image_list.isNotEmpty()) {
                activity.coverUrl = article.image_list.first().cover_url
                activity.coverFullUrl = article.image_list.first().full_cover_url
                Glide.with(activity).load(activity.coverFullUrl).into(activity.cover_imageView)
            }
            paragraph.findAll(article.content).forEach {
                val (link, src, text) = it.destructured
                if (src.isNotEmpty()) activity.addPhoto(decode(src), decode(link)) else activity.addText(decode(text), decode(link))
            }
        }
    }

    private fun decode(s: String) = Html.fromHtml(s).toString()

    companion object {
        // <a href="link"> (optional) then <p> holding either <img src="..."> or the encoded text
        private val paragraph = Regex("""(?:<a href="([^"]*)">\s*)?<p>(?:<img src="([^"]*)"[^>]*>|(.*?))</p>""", RegexOption.DOT_MATCHES_ALL)
    }
}
