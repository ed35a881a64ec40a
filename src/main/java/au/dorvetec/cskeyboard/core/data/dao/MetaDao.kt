/*
 * Reads, observes and increments the Long stored under the dictionaryVersion key in the meta
 * table. Both reads yield null when that row is absent.
 */
package au.dorvetec.cskeyboard.core.data.dao

import androidx.room.Dao
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface MetaDao {
    @Query("SELECT value FROM meta WHERE `key` = 'dictionaryVersion'")
    suspend fun currentVersion(): Long?

    @Query("SELECT value FROM meta WHERE `key` = 'dictionaryVersion'")
    fun observeVersion(): Flow<Long?>

    /**
     * UPDATE only touches an existing row, so without one nothing changes.
     */
    @Query("UPDATE meta SET value = value + 1 WHERE `key` = 'dictionaryVersion'")
    suspend fun touchVersion()
}
