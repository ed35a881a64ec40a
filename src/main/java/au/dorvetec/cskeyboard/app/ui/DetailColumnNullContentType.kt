/*
 * Gives null as the content type for every value passed in.
 */
package au.dorvetec.cskeyboard.app.ui

object DetailColumnNullContentType : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
