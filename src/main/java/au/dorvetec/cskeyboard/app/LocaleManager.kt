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

    /** The chosen language tag, or "" to follow the system. */
    fun language(context: Context): String =
        context.getSharedPreferences("cskb", Context.MODE_PRIVATE).getString(KEY_LANGUAGE, null).orEmpty()

    fun wrap(base: Context): Context {
        val tag = language(base)
        if (tag.isEmpty()) return base
        val config = Configuration(base.resources.configuration)
        config.setLocale(Locale.forLanguageTag(tag))
        return base.createConfigurationContext(config)
    }
}
