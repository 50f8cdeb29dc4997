/*
 * Opens AgreementActivity on the detailed_list_agreement page with its title, using the fragment's
 * attached activity.
 */
package com.app.ui.mine

import base.web.ui.AgreementActivity

class PersonalInfoAgreementAction(private val fragment: MineFragment) : () -> Unit {
    override fun invoke() {
        AgreementActivity.start(
            fragment.requireActivity(),
            "detailed_list_agreement",
            "收集个人信息明示清单",
        )
    }
}
