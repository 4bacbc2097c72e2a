package com.brilano.sphereviewapp.Activity._new

import android.graphics.Color
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.brilano.sphereviewapp.R

/**
 * Builds the type spinner from the activity's tags once they are loaded; the first tag becomes
 * the default type.
 */
class TagsCallback(val activity: CreateArticActivity) : () -> Unit {
    override fun invoke() {
        val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, activity.tags.map { it.name })
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        activity.type_id = activity.tags.first().id

        val spinner = Spinner(activity)
        spinner.adapter = adapter
        with(activity.resources.getDrawable(R.drawable.big_solid_button_normal, null)) {
            setTint(Color.parseColor("#f0f0f0"))
            spinner.background = this
        }
        spinner.minimumHeight = 45.dp2px
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // position indexes tags directly because the adapter was filled from tags in order.
                activity.type_id = activity.tags[position].id
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        activity.linear_layout.addView(spinner)
    }
}
