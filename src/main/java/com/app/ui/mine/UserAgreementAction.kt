/*
 * Opens AgreementActivity for the user_agreement key and its title from the fragment's activity.
 */
package com.app.ui.mine

import base.web.ui.AgreementActivity

class UserAgreementAction(private val fragment: MineFragment) : () -> Unit {
    override fun invoke() {
        AgreementActivity.start(
            fragment.requireActivity(),
            "user_agreement",
            "用户协议",
        )
    }
}
