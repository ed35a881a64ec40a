/*
 * Reports whether this app's input method service is enabled and whether it is the system default,
 * by comparing a ComponentName built for CSKBInputMethodService against the InputMethodManager's
 * enabled list and against the default input method setting.
 */
package au.dorvetec.cskeyboard.permission

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import au.dorvetec.cskeyboard.ime.CSKBInputMethodService

/**
 * Reads whether this keyboard is among the enabled input methods and whether it is the default.
 */
object KeyboardStatusDetector {
    data class Status(val enabled: Boolean, val isDefault: Boolean)

    fun detect(context: Context): Status {
        val self = ComponentName(context, CSKBInputMethodService::class.java)
        /**
         * A missing InputMethodManager gives an empty list, so enabled becomes false rather than
         * throwing.
         */
        val enabled = context.getSystemService(InputMethodManager::class.java)
            ?.enabledInputMethodList.orEmpty()
            .any { it.component == self }
        val default = Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        /**
         * The setting holds a flattened component string; a null or unparsable value unflattens to
         * null, which never equals self, so isDefault is false.
         */
        return Status(enabled, default?.let(ComponentName::unflattenFromString) == self)
    }
}
