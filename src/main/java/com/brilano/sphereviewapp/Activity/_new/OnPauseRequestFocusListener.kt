/*
 * Audio focus listener that prints a fixed line on any focus change, ignoring the value.
 */
package com.brilano.sphereviewapp.Activity._new

import android.media.AudioManager

internal object OnPauseRequestFocusListener : AudioManager.OnAudioFocusChangeListener {
    /**
     * Listen to audio focus.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        println("----------audio focusChange -------------")
    }
}
