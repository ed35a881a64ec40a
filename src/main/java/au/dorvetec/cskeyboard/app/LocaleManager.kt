package au.dorvetec.cskeyboard.app

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Applies the app language the user chose (prefs "cskb", key "app_language": "zh" or "en");
 * an empty or missing value follows the system's.
 */
object LocaleManager {
    const val KEY_LANGUAGE = "app_language"

    fun wrap(base: Context): Context {
        val tag = base.getSharedPreferences("cskb", Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null)
        if (tag.isNullOrEmpty()) return base
        val config = Configuration(base.resources.configuration)
        config.setLocale(Locale.forLanguageTag(tag))
        return base.createConfigurationContext(config)
    }
}
