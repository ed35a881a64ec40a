/*
 * Keeps phrases and categories in a Room database behind suspend methods that trim and check
 * input, run each change in a transaction and bump a shared data version in the meta table, so
 * observers of that version can react. Reads and observers go straight to the DAOs. Writes check
 * how many rows were affected and turn failures into StoreError values. Backups are exported keyed
 * by category name, then imported through validate and a single transaction that either merges
 * with or replaces the data. The companion builds file or in-memory databases whose create
 * callback seeds the version row and, optionally, default data.
 */
package au.dorvetec.cskeyboard.core.data

import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.withTransaction
import androidx.sqlite.db.SupportSQLiteDatabase
import au.dorvetec.cskeyboard.core.CSKBCore
import au.dorvetec.cskeyboard.core.data.dao.CategoryDao
import au.dorvetec.cskeyboard.core.data.dao.MetaDao
import au.dorvetec.cskeyboard.core.data.dao.PhraseDao
import au.dorvetec.cskeyboard.core.model.BackupCategory
import au.dorvetec.cskeyboard.core.model.BackupFile
import au.dorvetec.cskeyboard.core.model.BackupImportMode
import au.dorvetec.cskeyboard.core.model.BackupPhrase
import au.dorvetec.cskeyboard.core.model.Category
import au.dorvetec.cskeyboard.core.model.Phrase
import java.time.Instant
import kotlinx.serialization.json.Json

/**
 * clock supplies epoch-millisecond values for createdAt and updatedAt; createInMemory forwards its
 * own clock here, while create keeps the default.
 */
class CSKBStore(private val db: CSKBDatabase, private val clock: () -> Long = { System.currentTimeMillis() }) {
    private val categoryDao: CategoryDao = db.categoryDao()
    private val phraseDao: PhraseDao = db.phraseDao()
    private val metaDao: MetaDao = db.metaDao()
    // Falls back to 0 when no version row exists; a newly created database starts at 1.
    suspend fun currentDataVersion(): Long = metaDao.currentVersion() ?: 0L
    fun observeVersion() = metaDao.observeVersion()
    suspend fun fetchPhrase(id: Long) = phraseDao.byId(id)
    suspend fun fetchPhrases(categoryId: Long? = null) = if (categoryId == null) phraseDao.all() else phraseDao.byCategory(categoryId)
    suspend fun fetchCategoriesWithCounts() = categoryDao.withCounts()
    fun observePhrases(categoryId: Long? = null) = if (categoryId == null) phraseDao.observeAll() else phraseDao.observeByCategory(categoryId)
    fun observeCategoriesWithCounts() = categoryDao.observeWithCounts()

    suspend fun createPhrase(content: String, categoryId: Long?, usageCount: Int = 0, sortOrder: Int): Phrase {
        // Whitespace-only content throws before any database work, and only the trimmed text is
        // stored.
        val trimmed = content.trim(); if (trimmed.isEmpty()) throw StoreError.EmptyContent
        val now = clock()
        val entity = Phrase(0, trimmed, categoryId, usageCount, sortOrder, now, now)
        // The insert and the version bump commit together. The returned copy differs from entity
        // only by the generated id.
        return db.withTransaction { val id = phraseDao.insert(entity); metaDao.touchVersion(); entity.copy(id = id) }
    }

    suspend fun savePhraseFromSelection(content: String, categoryId: Long?): SelectionSaveResult {
        val trimmed = content.trim(); if (trimmed.isEmpty()) throw StoreError.EmptyContent
        val now = clock()
        return db.withTransaction {
            // The duplicate check runs inside the same transaction as the insert. A duplicate
            // returns without touching the version.
            if (phraseDao.existsByContent(trimmed)) return@withTransaction SelectionSaveResult.Duplicate
            // Appends after every existing phrase across all categories: a max of 4 gives 5, and
            // an empty table gives -1 + 1 = 0.
            val sort = (phraseDao.maxSortOrder() ?: -1) + 1
            val entity = Phrase(0, trimmed, categoryId, 0, sort, now, now)
            val id = phraseDao.insert(entity); metaDao.touchVersion(); SelectionSaveResult.Saved(entity.copy(id = id))
        }
    }

    suspend fun updatePhrase(phrase: Phrase) {
        val trimmed = phrase.content.trim(); if (trimmed.isEmpty()) throw StoreError.EmptyContent
        val now = clock()
        // Zero updated rows means no phrase has this id. Throwing NotFound rolls back the
        // transaction, so the version is left unchanged.
        db.withTransaction { if (phraseDao.update(phrase.copy(content = trimmed, updatedAt = now)) == 0) throw StoreError.NotFound; metaDao.touchVersion() }
    }

    suspend fun deletePhrase(id: Long) { db.withTransaction { if (phraseDao.deleteById(id) == 0) throw StoreError.NotFound; metaDao.touchVersion() } }
    // Both usage methods follow the same pattern: an unknown id throws NotFound, and the version
    // is bumped only on success.
    suspend fun incrementUsageCount(phraseId: Long) { val now = clock(); db.withTransaction { if (phraseDao.incrementUsage(phraseId, now) == 0) throw StoreError.NotFound; metaDao.touchVersion() } }
    suspend fun decrementUsageCount(phraseId: Long) { val now = clock(); db.withTransaction { if (phraseDao.decrementUsage(phraseId, now) == 0) throw StoreError.NotFound; metaDao.touchVersion() } }

    suspend fun createCategory(name: String, sortOrder: Int): Category {
        val normalized = name.trim(); if (normalized.isEmpty()) throw StoreError.EmptyCategoryName
        val now = clock()
        val entity = Category(0, normalized, sortOrder, now, now)
        // A unique-constraint failure surfaces outside the transaction and is mapped by
        // duplicateOrRethrow.
        return try { db.withTransaction { val id = categoryDao.insert(entity); metaDao.touchVersion(); entity.copy(id = id) } } catch (e: SQLiteConstraintException) { duplicateOrRethrow(e, normalized) }
    }

    suspend fun updateCategory(category: Category) {
        val normalized = category.name.trim(); if (normalized.isEmpty()) throw StoreError.EmptyCategoryName
        val now = clock()
        try { db.withTransaction { if (categoryDao.update(category.copy(name = normalized, updatedAt = now)) == 0) throw StoreError.NotFound; metaDao.touchVersion() } } catch (e: SQLiteConstraintException) { duplicateOrRethrow(e, normalized) }
    }

    suspend fun deleteCategory(id: Long, policy: CategoryDeletePolicy) {
        val now = clock()
        db.withTransaction {
            // Phrases are handled before the category row is removed. If the category is then
            // missing, NotFound rolls back these phrase changes as well.
            when (policy) { CategoryDeletePolicy.DELETE_PHRASES -> phraseDao.deleteByCategory(id); CategoryDeletePolicy.MOVE_PHRASES_TO_UNCATEGORIZED -> phraseDao.clearCategory(id, now) }
            if (categoryDao.deleteById(id) == 0) throw StoreError.NotFound
            metaDao.touchVersion()
        }
    }

    // Sort order becomes the list position: [7, 3] gives category 7 order 0 and category 3 order
    // 1. Categories left out of the list keep their old order.
    suspend fun reorderCategories(orderedIds: List<Long>) { val now = clock(); db.withTransaction { orderedIds.forEachIndexed { i, id -> categoryDao.updateSortOrder(id, i, now) }; metaDao.touchVersion() } }

    // explicitNulls = false omits null fields such as an uncategorized phrase's category, and
    // ignoreUnknownKeys lets decoding skip fields this model lacks.
    private val json = Json { prettyPrint = true; explicitNulls = false; ignoreUnknownKeys = true }
    suspend fun exportBackup(now: Long = clock()): BackupFile {
        // Phrases are written with category names instead of ids, so a backup can be restored
        // where the ids differ. A categoryId with no matching category exports as null.
        val categories = categoryDao.all(); val names = categories.associate { it.id to it.name }
        // The export time is written as an ISO-8601 string by Instant.toString.
        return BackupFile(BackupFile.CURRENT_SCHEMA_VERSION, Instant.ofEpochMilli(now).toString(), BackupFile.APP_NAME, categories.map { BackupCategory(it.name, it.sortOrder) }, phraseDao.all().map { BackupPhrase(it.content, it.categoryId?.let(names::get), it.usageCount, it.sortOrder) })
    }
    suspend fun exportBackupJson(now: Long = clock()) = json.encodeToString(BackupFile.serializer(), exportBackup(now))
    suspend fun importBackup(backup: BackupFile, mode: BackupImportMode) {
        // Validation runs before the transaction, so a rejected backup changes nothing.
        validate(backup); val now = clock()
        db.withTransaction {
            if (mode == BackupImportMode.REPLACE) { phraseDao.deleteAll(); categoryDao.deleteAll() }
            // In merge mode existing categories are matched by name and reused. In REPLACE mode
            // the map starts empty after the deletes.
            val ids = categoryDao.all().associate { it.name to it.id }.toMutableMap()
            // Categories are inserted in ascending sortOrder. A name that already exists keeps its
            // current row and sort order.
            backup.categories.sortedBy { it.sortOrder }.forEach { cat -> val name = cat.name.trim(); if (name.isNotEmpty() && ids[name] == null) ids[name] = categoryDao.insert(Category(0, name, cat.sortOrder, now, now)) }
            // A phrase whose trimmed content already exists is skipped, including a repeat within
            // the same backup once the first copy is inserted. Category names are trimmed before
            // lookup, and a blank name yields null.
            backup.phrases.sortedBy { it.sortOrder }.forEach { p -> val content = p.content.trim(); if (content.isEmpty() || phraseDao.existsByContent(content)) return@forEach; phraseDao.insert(Phrase(0, content, p.category?.trim()?.takeIf { it.isNotEmpty() }?.let(ids::get), p.usageCount, p.sortOrder, now, now)) }
            metaDao.touchVersion()
        }
    }
    // Any decoding failure becomes InvalidBackup carrying the parser's message.
    suspend fun importBackupJson(jsonText: String, mode: BackupImportMode) { val backup = try { json.decodeFromString(BackupFile.serializer(), jsonText) } catch (e: Exception) { throw StoreError.InvalidBackup(e.message ?: "json parse error") }; importBackup(backup, mode) }
    // A constraint message mentioning categories.name or UNIQUE, in any case, counts as a
    // duplicate name. Any other constraint failure is rethrown unchanged.
    private fun duplicateOrRethrow(e: SQLiteConstraintException, name: String): Nothing { if ((e.message ?: "").contains("categories.name", true) || (e.message ?: "").contains("UNIQUE", true)) throw StoreError.DuplicateCategoryName(name); throw e }
    // The schema version must equal the current one. Category names must be non-empty and unique
    // after trimming, so " Tips " and "Tips" collide. Phrase content must be non-blank, and a
    // non-blank phrase category must name a category in the same backup.
    private fun validate(backup: BackupFile) { if (backup.schemaVersion != BackupFile.CURRENT_SCHEMA_VERSION) throw StoreError.UnsupportedSchema(backup.schemaVersion); val names = mutableSetOf<String>(); backup.categories.forEach { val n = it.name.trim(); if (n.isEmpty()) throw StoreError.InvalidBackup("empty category name"); if (!names.add(n)) throw StoreError.InvalidBackup("duplicate category: $n") }; backup.phrases.forEach { if (it.content.trim().isEmpty()) throw StoreError.InvalidBackup("phrase content is empty"); it.category?.trim()?.takeIf(String::isNotEmpty)?.let { c -> if (c !in names) throw StoreError.InvalidBackup("unknown category: $c") } } }

    companion object {
        /**
         * This database is stored under CSKBCore.DATABASE_NAME and uses the real clock.
         */
        fun create(context: Context, seedDefaults: Boolean = true) = CSKBStore(Room.databaseBuilder(context.applicationContext, CSKBDatabase::class.java, CSKBCore.DATABASE_NAME).addCallback(seedCallback(seedDefaults)).build())
        /**
         * The in-memory database uses the same seeding callback, and the clock is passed through
         * to the store.
         */
        fun createInMemory(context: Context, seedDefaults: Boolean = true, clock: () -> Long = { System.currentTimeMillis() }) = CSKBStore(Room.inMemoryDatabaseBuilder(context.applicationContext, CSKBDatabase::class.java).addCallback(seedCallback(seedDefaults)).build(), clock)
        // Writes the initial data version and, if requested, the default categories and phrases on first creation.
        private fun seedCallback(seedDefaults: Boolean) = object : RoomDatabase.Callback() {
            // onCreate runs only when the schema is first created, so later opens neither reseed
            // nor reset the version.
            override fun onCreate(db: SupportSQLiteDatabase) { super.onCreate(db); db.execSQL("INSERT INTO meta(key, value) VALUES('dictionaryVersion', 1)"); if (seedDefaults) seedDefaultData(db) }
        }
        internal fun seedDefaultData(db: SupportSQLiteDatabase) {
            val now = System.currentTimeMillis()
            // Each pair creates one category and one phrase in it, both with sort order i, so the
            // four pairs get orders 0 to 3.
            listOf("问候" to "您好，请问有什么可以帮您？", "价格" to "这款现在是活动价，拍下后我们会尽快安排发货。", "售后" to "您好，请把订单号发我，我马上帮您核实售后进度。", "下单流程" to "您可以先拍下商品，有备注需求直接写在订单备注里。").forEachIndexed { i, (name, content) ->
                db.execSQL("INSERT INTO categories(name, sortOrder, createdAt, updatedAt, isBuiltIn) VALUES(?, ?, ?, ?, 0)", arrayOf(name, i, now, now))
                // execSQL returns nothing, so the new id is looked up by name. If it is missing,
                // error throws and creation fails.
                val id = db.query("SELECT id FROM categories WHERE name = ?", arrayOf(name)).use { c -> if (c.moveToFirst()) c.getLong(0) else error("seed category id missing for $name") }
                // usageCount and isPinned start at 0, matching isBuiltIn = 0 on the category
                // insert.
                db.execSQL("INSERT INTO phrases(content, categoryId, usageCount, sortOrder, createdAt, updatedAt, isPinned) VALUES(?, ?, 0, ?, ?, ?, 0)", arrayOf(content, id, i, now, now))
            }
        }
    }
}
