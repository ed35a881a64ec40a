package au.dorvetec.cskeyboard.core.sync

/**
 * Remembers the data version of the last good load, so a reader reloads only when the store's
 * version has moved since. Nothing is clean until the first markClean.
 */
class DataReloadTracker {
    private var cleanVersion: Long? = null

    fun needsReload(version: Long): Boolean = cleanVersion != version

    fun markClean(version: Long) {
        cleanVersion = version
    }
}
