package au.dorvetec.cskeyboard.core.sync

import android.content.SharedPreferences

/**
 * Hands a text from the keyboard to the main app through SharedPreferences: the keyboard stages
 * it, the app takes it once. A null text stages a new, blank phrase.
 */
object PhraseDelivery {
    private const val KEY_PENDING = "delivery_pending"
    private const val KEY_TEXT = "delivery_text"

    fun stage(prefs: SharedPreferences, text: String?) {
        prefs.edit().putBoolean(KEY_PENDING, true).putString(KEY_TEXT, text).apply()
    }

    /**
     * Null when nothing is staged; "" for a new blank phrase. Taking clears what was staged.
     */
    fun take(prefs: SharedPreferences): String? {
        if (!prefs.getBoolean(KEY_PENDING, false)) return null
        val text = prefs.getString(KEY_TEXT, null).orEmpty()
        prefs.edit().remove(KEY_PENDING).remove(KEY_TEXT).apply()
        return text
    }
}
