/*
 * Gives null as the content type for every value it receives.
 */
package au.dorvetec.cskeyboard.app.ui

object CategorySidebarNullContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
