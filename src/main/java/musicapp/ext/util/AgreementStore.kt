/*
 * Stores the agreement acceptance flag in app_config preferences; reading returns false until
 * setAgreed has stored a value.
 */
package musicapp.ext.util

import musicapp.data.util.PrefsProvider

object AgreementStore {

    fun isAgreed(): Boolean {
        return PrefsProvider.getPrefs("app_config").getBoolean("agreement_status", false)
    }

    fun setAgreed(agreed: Boolean) {
        PrefsProvider.getPrefs("app_config").putBoolean("agreement_status", agreed)
    }
}
