/*
 * Looks up items[index] and returns what contentType gives for it; an index outside items throws.
 */
package au.dorvetec.cskeyboard.app.ui

class DetailColumnContentTypeSelector(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
