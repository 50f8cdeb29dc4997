/*
 * Opens AgreementActivity for the sdk_list_agreement key and its title from the fragment's
 * activity.
 */
package com.app.ui.mine

import base.web.ui.AgreementActivity

class SdkListAgreementAction(private val fragment: MineFragment) : () -> Unit {
    override fun invoke() {
        AgreementActivity.start(
            fragment.requireActivity(),
            "sdk_list_agreement",
            "第三方SDK列表",
        )
    }
}
