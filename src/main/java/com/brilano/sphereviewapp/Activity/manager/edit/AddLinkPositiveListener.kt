package com.brilano.sphereviewapp.Activity.manager.edit

import android.content.DialogInterface
import android.widget.EditText

/**
 * Stores the typed link on the paragraph; an empty field clears it, so no anchor is emitted.
 */
class AddLinkPositiveListener(val edit: EditText, val paragraph: NewsEditActivity.Paragraphs) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        paragraph.link = edit.text.toString()
    }
}
