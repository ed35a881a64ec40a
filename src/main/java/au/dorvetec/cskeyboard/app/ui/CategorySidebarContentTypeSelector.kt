/*
 * Returns contentType applied to items[index]; an index outside items throws.
 */
package au.dorvetec.cskeyboard.app.ui

class CategorySidebarContentTypeSelector(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
