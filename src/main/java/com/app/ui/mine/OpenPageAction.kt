/*
 * Starts PlayerActivity from the fragment's activity with no extras, and throws if the fragment is
 * detached.
 */
package com.app.ui.mine

import com.music.player.service.PlayerActivity
import lib.ext.ext.internals.ActivityLauncher

class OpenPageAction(private val fragment: MineFragment) : () -> Unit {
    override fun invoke() {
        val activity = fragment.requireActivity()
        ActivityLauncher.startActivity(activity, PlayerActivity::class.java, emptyArray())
    }
}
