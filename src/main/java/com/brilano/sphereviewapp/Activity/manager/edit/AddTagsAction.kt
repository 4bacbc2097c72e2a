/*
 * Builds the article-type dropdown from the activity's tag list, adds it to the activity's linear
 * layout and keeps type_id in step with the user's choice. It runs when invoked and again from the
 * tags response handler after the tag list is refilled, and it stores the spinner on the activity
 * so the article handler can move its selection later.
 */
package com.brilano.sphereviewapp.Activity.manager.edit

import android.graphics.Color
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.brilano.sphereviewapp.R
import com.brilano.sphereviewapp.Activity._new.getDp2px

class AddTagsAction(val activity: VideoEditActivity): ()->Unit{
    override fun invoke() {
        setUpTypeSpinner()
    }
    fun setUpTypeSpinner(){
        val textList = mutableListOf<String>()
        for(tag in activity.tags){
            textList.add(tag.name)
        }
        // first() throws on an empty list, so tags must hold at least one entry before this runs;
        // a type already loaded with the article is kept, otherwise the first tag becomes the
        // default type.
        if(activity.tags.none { it.id == activity.type_id }) activity.type_id = activity.tags.first().id

        // Spinner positions match tag indexes because textList is filled in the same order, and
        // the listener relies on this to map a position back to a tag id.
        val adapter = ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item,textList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        val spinner = Spinner(activity)
        spinner.adapter = adapter
        with(activity.resources.getDrawable(R.drawable.big_solid_button_normal, null)){
            setTint(Color.parseColor("#f0f0f0"))
            spinner.background = this
        }
        spinner.minimumHeight = getDp2px(45)
        // The type check above leaves type_id matching some tag, so this index is never -1.
        spinner.setSelection(activity.tags.indexOfFirst { it.id == activity.type_id })

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                activity.type_id = activity.tags[position].id
                println(activity.type_id)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        activity.getLinear_layout().addView(spinner)
        activity.typeSpinner = spinner
    }
}
