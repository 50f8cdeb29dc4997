package com.music.player.activity

import android.text.Editable
import android.text.TextWatcher

// Watcher on the phone field; it takes no action
class PhoneTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    /**
     * The Editable is left unchanged, so this watcher neither formats nor limits input.
     */
    override fun afterTextChanged(s: Editable) {}
}
