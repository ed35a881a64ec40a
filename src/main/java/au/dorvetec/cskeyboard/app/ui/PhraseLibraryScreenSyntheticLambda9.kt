package au.dorvetec.cskeyboard.app.ui

import androidx.compose.foundation.lazy.LazyListScope

class PhraseLibraryScreenSyntheticLambda9(
    private val expanded: Boolean,
    private val count: Int,
    private val items: List<*>,
    private val name: String,
    private val onSelect: (Any?) -> Any?,
    private val subtitle: String,
    private val onClick: (Any?) -> Any?,
) : (LazyListScope) -> Any? {
    /**
     * onSelect and onClick have the same type, so swapping their order compiles without error.
     */
    override fun invoke(lazyListScope: LazyListScope): Any? {
        return phraseLibraryScreenLambda9(expanded, count, items, name, onSelect, subtitle, onClick, lazyListScope)
    }
}
