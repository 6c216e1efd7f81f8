package p3

import android.content.Context
import androidx.preference.PreferenceManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The user's consent to the AI summary's handling of personal data: the page's check box starts
 * from the saved consent, and the summary is made only once it is saved as given.
 */
class AiSummaryPersonalPrivacyChecker(context: Context) {
    companion object {
        const val PREF_AGREED = "ai_summary_personal_privacy_agreed"
    }

    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val checked = MutableStateFlow(prefs.getBoolean(PREF_AGREED, false))
    val agreementState: StateFlow<Boolean> = checked

    fun setChecked(isChecked: Boolean) {
        checked.value = isChecked
    }

    fun saveAgreement(agreed: Boolean) {
        prefs.edit().putBoolean(PREF_AGREED, agreed).apply()
    }
}
