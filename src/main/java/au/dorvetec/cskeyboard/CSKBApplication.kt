package au.dorvetec.cskeyboard

import android.app.Application
import au.dorvetec.cskeyboard.core.data.CSKBStore

/**
 * The app's process-wide objects: one store, opened on first use and shared by the app, the
 * keyboard and the save-selection action.
 */
class CSKBApplication : Application() {
    val container by lazy { Container(CSKBStore.create(this)) }

    class Container(val store: CSKBStore)
}
