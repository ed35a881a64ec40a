package au.dorvetec.cskeyboard.app.ui

/**
 * Every item maps to null, so items share one value.
 */
object DetailColumnNullKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
