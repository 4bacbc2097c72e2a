package com.brilano.sphereviewapp.Activity.manager.edit

import android.graphics.Color
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.Activity._new.getDp2px

/**
 * Builds the type spinner of NewsEditActivity from its loaded tags, as AddTagsAction does for
 * VideoEditActivity.
 */
class NewsTagsCallback(val activity: NewsEditActivity) : () -> Unit {
    override fun invoke() {
        val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, activity.tags.map { it.name })
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // A type already loaded with the article is kept; otherwise the first tag is the default.
        if (activity.tags.none { it.id == activity.type_id }) activity.type_id = activity.tags.first().id

        val spinner = Spinner(activity)
        spinner.adapter = adapter
        with(activity.resources.getDrawable(R.drawable.big_solid_button_normal, null)) {
            setTint(Color.parseColor("#f0f0f0"))
            spinner.background = this
        }
        spinner.minimumHeight = getDp2px(45)
        spinner.setSelection(activity.tags.indexOfFirst { it.id == activity.type_id })
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // position indexes tags directly because the adapter was filled from tags in order.
                activity.type_id = activity.tags[position].id
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        activity.linear_layout.addView(spinner)
        activity.typeSpinner = spinner
    }
}
