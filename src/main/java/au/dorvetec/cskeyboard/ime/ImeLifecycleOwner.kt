package au.dorvetec.cskeyboard.ime

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/**
 * The lifecycle and saved-state owners that a ComposeView looks up in its view tree, which an
 * input method's window does not provide. The service drives it from its own callbacks.
 */
class ImeLifecycleOwner : LifecycleOwner, SavedStateRegistryOwner {
    private val registry = LifecycleRegistry(this)
    private val savedState = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = registry
    override val savedStateRegistry: SavedStateRegistry get() = savedState.savedStateRegistry

    fun onCreate() {
        savedState.performRestore(null)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    // ON_RESUME from CREATED passes through STARTED.
    fun onResume() = registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)

    fun onPause() = registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)

    fun onDestroy() = registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)

    fun attachTo(view: View) {
        view.setViewTreeLifecycleOwner(this)
        view.setViewTreeSavedStateRegistryOwner(this)
    }
}
