package au.dorvetec.cskeyboard.app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds every value the composable body needs, so later it can be called with only the composer
 * and the int.
 */
class PhraseLibraryScreenSyntheticLambda10(
    private val items: List<*>,
    private val otherItems: List<*>,
    private val selectedId: Long?,
    private val label: String,
    private val enabled: Boolean,
    private val count: Int,
    private val onFirst: (Any?) -> Any?,
    private val onSecond: (Any?) -> Any?,
    private val modifier: Modifier,
    private val size: Int,
    private val offset: Int,
) : (Composer?, Int) -> Any? {
    override fun invoke(composer: Composer?, i: Int): Any? {
        // Argument order must match the callee exactly. size, offset and count are all Int, so
        // swapping them would still compile.
        return phraseLibraryScreenLambda10(items, otherItems, selectedId, label, enabled, count, onFirst, onSecond, modifier, size, offset, composer, i)
    }
}
