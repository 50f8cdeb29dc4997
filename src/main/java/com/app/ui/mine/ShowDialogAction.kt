/*
 * Shows the fragment's PromptDialog. It is created on first use and kept on the fragment for later
 * calls.
 */
package com.app.ui.mine

import base.widget.dialog.PromptDialog

class ShowDialogAction(private val fragment: MineFragment) : () -> Unit {
    override operator fun invoke() {
        if (fragment.promptDialog == null) {
            val activity = fragment.requireActivity()
            fragment.promptDialog = PromptDialog(activity, 0)
        }
        val promptDialog = fragment.promptDialog
        // Each call attaches a fresh PromptDialogCallback, replacing the previous listener before
        // showing.
        promptDialog!!.setListener(PromptDialogCallback(fragment))
        fragment.promptDialog!!.show()
    }
}
