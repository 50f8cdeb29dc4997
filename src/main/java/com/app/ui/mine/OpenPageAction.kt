package com.app.ui.mine

import com.app.ui.page.DetailActivity
import lib.common.ui.launch.ActivityLauncher

class OpenPageAction(private val fragment: MineFragment) : () -> Unit {
    override fun invoke() {
        val activity = fragment.requireActivity()
        // Starts the detail page with no extra arguments.
        ActivityLauncher.start(activity, DetailActivity::class.java, emptyArray())
    }
}
