package com.brilano.sphereviewapp.Activity.manager.edit

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Keeps the paragraph's context equal to the text in its field.
 */
class TextChangeListener(val paragraph: NewsEditActivity.Paragraphs, val edit: EditText) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        paragraph.context = s?.toString() ?: ""
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
