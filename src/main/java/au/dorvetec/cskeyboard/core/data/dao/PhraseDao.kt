/*
 * Room access to the phrases table: inserts, updates, deletes, one-shot and Flow reads, usage
 * counters and a content check. Every list query orders pinned phrases first, then by sortOrder,
 * then by id.
 */
package au.dorvetec.cskeyboard.core.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import au.dorvetec.cskeyboard.core.model.Phrase
import kotlinx.coroutines.flow.Flow

@Dao
interface PhraseDao {
    /**
     * Uses Room's default ABORT conflict strategy and returns the new row id.
     */
    @Insert
    suspend fun insert(phrase: Phrase): Long

    /**
     * Matches by primary key and returns rows changed, 0 when the id is absent.
     */
    @Update
    suspend fun update(phrase: Phrase): Int

    @Query("DELETE FROM phrases WHERE id = :id")
    suspend fun deleteById(id: Long): Int

    @Query("DELETE FROM phrases")
    suspend fun deleteAll()

    @Query("DELETE FROM phrases WHERE categoryId = :categoryId")
    suspend fun deleteByCategory(categoryId: Long)

    /**
     * Unlike deleteByCategory, this keeps the phrases but leaves their categoryId NULL.
     */
    @Query("UPDATE phrases SET categoryId = NULL, updatedAt = :now WHERE categoryId = :categoryId")
    suspend fun clearCategory(categoryId: Long, now: Long)

    /**
     * Null when no row has this id.
     */
    @Query("SELECT * FROM phrases WHERE id = :id")
    suspend fun byId(id: Long): Phrase?

    @Query("SELECT * FROM phrases ORDER BY isPinned DESC, sortOrder ASC, id ASC")
    suspend fun all(): List<Phrase>

    /**
     * SQL equality never matches NULL, so phrases without a category are excluded.
     */
    @Query("SELECT * FROM phrases WHERE categoryId = :categoryId ORDER BY isPinned DESC, sortOrder ASC, id ASC")
    suspend fun byCategory(categoryId: Long): List<Phrase>

    /**
     * NULL when the table is empty.
     */
    @Query("SELECT MAX(sortOrder) FROM phrases")
    suspend fun maxSortOrder(): Int?

    @Query("SELECT * FROM phrases ORDER BY isPinned DESC, sortOrder ASC, id ASC")
    fun observeAll(): Flow<List<Phrase>>

    @Query("SELECT * FROM phrases WHERE categoryId = :categoryId ORDER BY isPinned DESC, sortOrder ASC, id ASC")
    fun observeByCategory(categoryId: Long): Flow<List<Phrase>>

    /**
     * Returns rows updated, 0 for an unknown id.
     */
    @Query("UPDATE phrases SET usageCount = usageCount + 1, lastUsedAt = :now WHERE id = :id")
    suspend fun incrementUsage(id: Long, now: Long): Int

    /**
     * MAX clamps at zero: a count of 3 becomes 2, while 0 stays 0.
     */
    @Query("UPDATE phrases SET usageCount = MAX(usageCount - 1, 0), lastUsedAt = :now WHERE id = :id")
    suspend fun decrementUsage(id: Long, now: Long): Int

    /**
     * True when at least one phrase's content equals the argument.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM phrases WHERE content = :content)")
    suspend fun existsByContent(content: String): Boolean
}
