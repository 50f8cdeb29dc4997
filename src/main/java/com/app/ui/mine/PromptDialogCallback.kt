package com.app.ui.mine

import base.widget.dialog.PromptDialog
import musicapp.ext.util.AgreementStore

// Withdrawing consent: confirm forgets the agreement and closes the app, cancel only closes the dialog.
class PromptDialogCallback(private val fragment: MineFragment) : PromptDialog.OnPromptListener {
    override fun onConfirm() {
        AgreementStore.setAgreed(false)
        fragment.promptDialog?.dismiss()
        fragment.requireActivity().finishAffinity()
    }

    override fun onCancel() {
        fragment.promptDialog?.dismiss()
    }
}
