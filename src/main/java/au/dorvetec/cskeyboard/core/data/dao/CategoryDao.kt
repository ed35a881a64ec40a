package au.dorvetec.cskeyboard.core.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import au.dorvetec.cskeyboard.core.model.Category
import au.dorvetec.cskeyboard.core.model.CategorySummary
import kotlinx.coroutines.flow.Flow

@Dao
interface CategoryDao {
    /**
     * ABORT makes a conflicting insert throw a constraint exception instead of replacing the
     * existing row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(category: Category): Long

    @Update
    suspend fun update(category: Category): Int

    @Query("DELETE FROM categories WHERE id = :id")
    suspend fun deleteById(id: Long): Int

    @Query("DELETE FROM categories")
    suspend fun deleteAll()

    /**
     * Built-in categories come first. id breaks ties between equal sortOrder values, so the order
     * stays stable.
     */
    @Query("SELECT * FROM categories ORDER BY isBuiltIn DESC, sortOrder ASC, id ASC")
    suspend fun all(): List<Category>

    @Query("UPDATE categories SET sortOrder = :sortOrder, updatedAt = :now WHERE id = :id")
    suspend fun updateSortOrder(id: Long, sortOrder: Int, now: Long)

    /**
     * LEFT JOIN keeps categories that have no phrases. Such a category yields one row with p.* all
     * NULL, so COUNT(p.id) gives 0 and the CASE maps NULL to 0, making pinnedCount 0 as well.
     * Room re-emits this whenever either the categories or the phrases table changes.
     */
    @Transaction
    @Query(
        """
        SELECT c.id, c.name, c.isBuiltIn, c.sortOrder, c.createdAt, c.updatedAt,
               COUNT(p.id) AS phraseCount,
               SUM(CASE WHEN p.isPinned = 1 THEN 1 ELSE 0 END) AS pinnedCount
        FROM categories c
        LEFT JOIN phrases p ON p.categoryId = c.id
        GROUP BY c.id
        ORDER BY c.isBuiltIn DESC, c.sortOrder ASC, c.id ASC
        """,
    )
    fun observeWithCounts(): Flow<List<CategorySummary>>

    @Transaction
    @Query(
        """
        SELECT c.id, c.name, c.isBuiltIn, c.sortOrder, c.createdAt, c.updatedAt,
               COUNT(p.id) AS phraseCount,
               SUM(CASE WHEN p.isPinned = 1 THEN 1 ELSE 0 END) AS pinnedCount
        FROM categories c
        LEFT JOIN phrases p ON p.categoryId = c.id
        GROUP BY c.id
        ORDER BY c.isBuiltIn DESC, c.sortOrder ASC, c.id ASC
        """,
    )
    suspend fun withCounts(): List<CategorySummary>
}
