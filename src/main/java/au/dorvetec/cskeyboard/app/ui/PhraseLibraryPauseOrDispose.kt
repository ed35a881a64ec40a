package au.dorvetec.cskeyboard.app.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult

/** Pause/dispose result of the phrase library's resume effect; there is nothing to undo. */
class PhraseLibraryPauseOrDispose : LifecyclePauseOrDisposeEffectResult {
    /**
     * Called on both pause and dispose, so leaving it empty makes each a no-op.
     */
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to release on pause or dispose.
    }
}
