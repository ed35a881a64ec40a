/*
 * Checks CSKBStore's rules directly against an in-memory store seeded with four default
 * categories, each holding one phrase: trimming and validation of phrase and category writes, the
 * StoreError each failure throws, category deletion and reordering, saving from a selection, and
 * backup export and import in replace and merge modes. Every write must raise currentDataVersion,
 * and a rejected import must leave both data and version untouched. failure turns a thrown error
 * into a value so it can be compared with the expected StoreError.
 */
package au.dorvetec.cskeyboard.core.data

import androidx.test.core.app.ApplicationProvider
import au.dorvetec.cskeyboard.core.model.BackupCategory
import au.dorvetec.cskeyboard.core.model.BackupFile
import au.dorvetec.cskeyboard.core.model.BackupImportMode
import au.dorvetec.cskeyboard.core.model.BackupPhrase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CSKBStoreTest {
    /**
     * JUnit creates a new test instance per test, so each test gets its own fresh seeded store.
     */
    private val store = CSKBStore.createInMemory(ApplicationProvider.getApplicationContext())

    private suspend fun failure(block: suspend () -> Unit): Throwable? = runCatching { block() }.exceptionOrNull()
    /**
     * single throws unless exactly one category has that name.
     */
    private suspend fun categoryId(name: String) = store.fetchCategoriesWithCounts().single { it.category.name == name }.category.id
    /**
     * Fixed timestamp and app name; schema 1 imports, while the invalid-backup test shows 2 is
     * rejected.
     */
    private fun backup(categories: List<BackupCategory>, phrases: List<BackupPhrase>, schema: Int = 1) = BackupFile(schema, "2024-01-01T00:00:00Z", BackupFile.APP_NAME, categories, phrases)

    @Test
    fun seedHoldsFourCategoriesWithOnePhraseEach() = runBlocking {
        val summaries = store.fetchCategoriesWithCounts()
        assertEquals(listOf("问候", "价格", "售后", "下单流程"), summaries.map { it.category.name })
        assertEquals(listOf(1, 1, 1, 1), summaries.map { it.phraseCount })
        assertEquals(4, store.fetchPhrases().size)
        // A freshly seeded store starts at data version 1.
        assertEquals(1L, store.currentDataVersion())
    }

    @Test
    fun everyWriteBumpsDataVersion() = runBlocking {
        // Exported before the writes so the final replace import restores the state from the
        // start.
        val backupJson = store.exportBackupJson()
        // Writes run in order against the state each leaves behind, so each lookup must still find
        // its target; for example 价格 still exists when it is deleted, after 问候 was renamed.
        val writes: List<suspend () -> Unit> = listOf(
            { store.createPhrase("新短语", null, sortOrder = 9) },
            { val p = store.fetchPhrases().first(); store.updatePhrase(p.copy(content = "改过的")) },
            { store.deletePhrase(store.fetchPhrases().first().id) },
            { store.incrementUsageCount(store.fetchPhrases().first().id) },
            { store.createCategory("新分类", 9) },
            { store.updateCategory(store.fetchCategoriesWithCounts().first().category.copy(name = "改名")) },
            { store.deleteCategory(categoryId("价格"), CategoryDeletePolicy.DELETE_PHRASES) },
            { store.reorderCategories(store.fetchCategoriesWithCounts().map { it.category.id }.reversed()) },
            { store.importBackupJson(backupJson, BackupImportMode.REPLACE) },
        )
        writes.forEachIndexed { i, write ->
            val before = store.currentDataVersion()
            write()
            // Strictly greater, so a write that leaves the version unchanged fails and the index
            // names it.
            assertTrue("write #$i did not bump the version", store.currentDataVersion() > before)
        }
    }

    @Test
    fun phraseWritesTrimContentAndRejectBlankOrMissing() = runBlocking {
        // Content is trimmed on create and on update.
        val created = store.createPhrase("  你好  ", null, sortOrder = 5)
        assertEquals("你好", store.fetchPhrase(created.id)?.content)
        store.updatePhrase(created.copy(content = "  再见 "))
        assertEquals("再见", store.fetchPhrase(created.id)?.content)

        // Blank create or update throws EmptyContent and leaves the stored text as it was.
        assertEquals(StoreError.EmptyContent, failure { store.createPhrase("   ", null, sortOrder = 0) })
        assertEquals(StoreError.EmptyContent, failure { store.updatePhrase(created.copy(content = "")) })
        assertEquals("再见", store.fetchPhrase(created.id)?.content)

        store.deletePhrase(created.id)
        assertNull(store.fetchPhrase(created.id))
        // Once deleted, update, delete and incrementUsageCount on that id all throw NotFound.
        assertEquals(StoreError.NotFound, failure { store.updatePhrase(created) })
        assertEquals(StoreError.NotFound, failure { store.deletePhrase(created.id) })
        assertEquals(StoreError.NotFound, failure { store.incrementUsageCount(created.id) })
    }

    @Test
    fun categoryWritesRejectEmptyDuplicateOrMissing() = runBlocking {
        assertEquals(StoreError.EmptyCategoryName, failure { store.createCategory("  ", 0) })
        // Names are trimmed before the duplicate check, so " 问候 " clashes with 问候 and the error
        // carries the trimmed name.
        assertEquals(StoreError.DuplicateCategoryName("问候"), failure { store.createCategory(" 问候 ", 9) })
        val created = store.createCategory(" 物流 ", 9)
        assertEquals("物流", created.name)

        assertEquals(StoreError.EmptyCategoryName, failure { store.updateCategory(created.copy(name = "")) })
        // A trailing space does not avoid the clash; the list afterwards shows the failed renames
        // left 物流 as it was.
        assertEquals(StoreError.DuplicateCategoryName("价格"), failure { store.updateCategory(created.copy(name = "价格 ")) })
        assertEquals(listOf("问候", "价格", "售后", "下单流程", "物流"), store.fetchCategoriesWithCounts().map { it.category.name })

        store.deleteCategory(created.id, CategoryDeletePolicy.DELETE_PHRASES)
        assertEquals(StoreError.NotFound, failure { store.updateCategory(created) })
        // A missing category throws NotFound whichever delete policy is given.
        assertEquals(StoreError.NotFound, failure { store.deleteCategory(created.id, CategoryDeletePolicy.MOVE_PHRASES_TO_UNCATEGORIZED) })
    }

    @Test
    fun savePhraseFromSelectionAppendsOnceAndReportsDuplicates() = runBlocking {
        val maxSort = store.fetchPhrases().maxOf { it.sortOrder }
        val saved = store.savePhraseFromSelection(" 稍等，我查一下 ", null) as SelectionSaveResult.Saved
        assertEquals("稍等，我查一下", saved.phrase.content)
        // The saved phrase gets one past the highest existing sortOrder.
        assertEquals(maxSort + 1, saved.phrase.sortOrder)
        assertEquals(saved.phrase, store.fetchPhrase(saved.phrase.id))

        val count = store.fetchPhrases().size
        // The duplicate check trims first, so trailing spaces still match and nothing is inserted.
        assertEquals(SelectionSaveResult.Duplicate, store.savePhraseFromSelection("稍等，我查一下  ", null))
        assertEquals(count, store.fetchPhrases().size)

        // With no seed there is no existing sortOrder, and the first saved phrase gets 0.
        val empty = CSKBStore.createInMemory(ApplicationProvider.getApplicationContext(), seedDefaults = false)
        assertEquals(0, (empty.savePhraseFromSelection("第一条", null) as SelectionSaveResult.Saved).phrase.sortOrder)
    }

    @Test
    fun deleteCategoryMovesOrDeletesItsPhrases() = runBlocking {
        val greeting = categoryId("问候")
        val price = categoryId("价格")
        val kept = store.createPhrase("早上好", greeting, sortOrder = 10)
        val movedIds = store.fetchPhrases(greeting).map { it.id }
        // The seeded greeting plus 早上好 gives 2.
        assertEquals(2, store.fetchCategoriesWithCounts().first().phraseCount)

        store.deleteCategory(greeting, CategoryDeletePolicy.MOVE_PHRASES_TO_UNCATEGORIZED)
        assertEquals(2, movedIds.size)
        // The move policy keeps each phrase and clears its categoryId.
        movedIds.forEach { assertNull(store.fetchPhrase(it)!!.categoryId) }
        assertEquals(kept.content, store.fetchPhrase(kept.id)?.content)

        store.deleteCategory(price, CategoryDeletePolicy.DELETE_PHRASES)
        // Four seeded phrases plus 早上好 make five; deleting 价格 with its one phrase leaves four.
        assertEquals(4, store.fetchPhrases().size)
        assertTrue(store.fetchPhrases().none { it.categoryId == price })
        // The moved phrases are uncategorized and count toward no category, so only 售后 and 下单流程
        // remain with one phrase each.
        assertEquals(listOf("售后" to 1, "下单流程" to 1), store.fetchCategoriesWithCounts().map { it.category.name to it.phraseCount })
    }

    @Test
    fun reorderCategoriesUsesListPositionAsSortOrder() = runBlocking {
        val ids = store.fetchCategoriesWithCounts().map { it.category.id }
        // The new order puts seeded positions 2, 0, 3, 1 first to last; the store assigns
        // sortOrder 0 to 3 by list index.
        val wanted = listOf(ids[2], ids[0], ids[3], ids[1])
        store.reorderCategories(wanted)
        val summaries = store.fetchCategoriesWithCounts()
        assertEquals(wanted, summaries.map { it.category.id })
        assertEquals(listOf(0, 1, 2, 3), summaries.map { it.category.sortOrder })
    }

    @Test
    fun replaceImportRestoresExportedContent() = runBlocking {
        // A raised usage count and an uncategorized phrase make the export hold more than seed
        // data, so restoring them is covered too.
        store.incrementUsageCount(store.fetchPhrases().first().id)
        store.createPhrase("没有分类的短语", null, sortOrder = 7)
        // now = 0 fixes the export timestamp so two exports can be compared as strings.
        val exported = store.exportBackupJson(now = 0)

        // Touches every kind of row: a category deleted with its phrase, an added category and
        // phrase, and an edited phrase.
        store.deleteCategory(categoryId("售后"), CategoryDeletePolicy.DELETE_PHRASES)
        store.createCategory("多余", 1)
        store.createPhrase("多余的短语", categoryId("多余"), sortOrder = 0)
        store.updatePhrase(store.fetchPhrases().last().copy(content = "改过"))

        store.importBackupJson(exported, BackupImportMode.REPLACE)
        // The replace import must reproduce the exported JSON exactly.
        assertEquals(exported, store.exportBackupJson(now = 0))
    }

    @Test
    fun mergeImportAddsOnlyMissingRows() = runBlocking {
        val before = store.exportBackup(now = 0)
        val existingPhrases = store.fetchPhrases()
        val existingGreeting = store.fetchCategoriesWithCounts().first().category
        // Reuses 问候 with another sortOrder, adds 物流, repeats an existing phrase padded with spaces
        // and a different usage count, and brings two new phrases.
        store.importBackup(
            backup(
                listOf(BackupCategory("问候", 8), BackupCategory("物流", 9)),
                listOf(
                    BackupPhrase("  " + existingPhrases.first().content + " ", "问候", 5, 0),
                    BackupPhrase("已经发货了", "物流", 2, 1),
                    BackupPhrase("欢迎下次光临", "问候", 0, 2),
                ),
            ),
            BackupImportMode.MERGE,
        )
        val after = store.exportBackup(now = 0)
        // Only 物流 is added; the existing 问候 keeps its own sortOrder and id.
        assertEquals(before.categories + BackupCategory("物流", 9), after.categories)
        assertEquals(existingGreeting, store.fetchCategoriesWithCounts().first().category)
        assertTrue(store.fetchPhrases().containsAll(existingPhrases))
        val added = listOf(BackupPhrase("已经发货了", "物流", 2, 1), BackupPhrase("欢迎下次光临", "问候", 0, 2))
        // Four seeded phrases plus the two new ones: the padded copy matched an existing phrase
        // after trimming and was skipped.
        assertEquals(6, after.phrases.size)
        assertEquals((before.phrases + added).toSet(), after.phrases.toSet())
    }

    @Test
    fun invalidBackupsFailWithoutChangingAnything() = runBlocking {
        val snapshot = store.exportBackupJson(now = 0)
        val version = store.currentDataVersion()
        val phrase = BackupPhrase("新的", "不存在", 0, 0)

        // Three rejections: an unsupported schema, a phrase naming a category absent from the
        // backup, and text that is not JSON.
        assertEquals(StoreError.UnsupportedSchema(2), failure { store.importBackup(backup(emptyList(), emptyList(), schema = 2), BackupImportMode.REPLACE) })
        assertTrue(failure { store.importBackup(backup(listOf(BackupCategory("问候", 0)), listOf(phrase)), BackupImportMode.REPLACE) } is StoreError.InvalidBackup)
        assertTrue(failure { store.importBackupJson("{ not json", BackupImportMode.REPLACE) } is StoreError.InvalidBackup)

        // Unchanged export and version show a failed import writes nothing.
        assertEquals(snapshot, store.exportBackupJson(now = 0))
        assertEquals(version, store.currentDataVersion())
    }
}
