/*
 * Returns key applied to items[index], so each index maps to its item's key.
 */
package au.dorvetec.cskeyboard.app.ui

class DetailColumnKeySelector(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
