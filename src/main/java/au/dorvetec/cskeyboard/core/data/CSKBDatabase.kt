/*
 * Room database with the categories, phrases and meta tables at schema version 1, exposing one
 * abstract DAO getter per table for Room to implement. exportSchema asks Room's build step to
 * write the schema out.
 */
package au.dorvetec.cskeyboard.core.data

import androidx.room.Database
import androidx.room.RoomDatabase
import au.dorvetec.cskeyboard.core.data.dao.CategoryDao
import au.dorvetec.cskeyboard.core.data.dao.MetaDao
import au.dorvetec.cskeyboard.core.data.dao.PhraseDao
import au.dorvetec.cskeyboard.core.model.Category
import au.dorvetec.cskeyboard.core.model.Phrase

@Database(
    entities = [Category::class, Phrase::class, MetaEntity::class],
    version = 1,
    exportSchema = true,
)
abstract class CSKBDatabase : RoomDatabase() {
    abstract fun categoryDao(): CategoryDao
    abstract fun phraseDao(): PhraseDao
    abstract fun metaDao(): MetaDao
}
