/*
 * Audio focus listener that only logs each focus change and takes no action on the focus value.
 */
package com.brilano.sphereviewapp.Activity._new

import android.media.AudioManager

/**
 * onPause 暂停
 */
internal object OnPauseFocusListener : AudioManager.OnAudioFocusChangeListener {
    /**
     * Listen to audio focus.
     */
    override fun onAudioFocusChange(focusChange: Int) {
        println("----------audio focusChange -------------")
    }
}
