/*
 * A no-argument callback that opens FeedbackActivity from the fragment's host activity, passing no
 * extras.
 */
package com.app.ui.mine

import com.music.player.activity.FeedbackActivity
import lib.ext.ext.internals.ActivityLauncher

class MineAdapterStartAction(private val fragment: MineFragment): () -> Unit {

    override fun invoke() {
        // requireActivity throws if the fragment is not attached when invoked.
        val activity = fragment.requireActivity()
        ActivityLauncher.startActivity(activity, FeedbackActivity::class.java, emptyArray<Pair<String, Any?>>())
    }
}
