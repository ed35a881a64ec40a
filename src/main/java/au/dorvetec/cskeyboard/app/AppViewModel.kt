/*
 * Wraps a CSKBStore for the UI. Reads arrive as StateFlows that stay shared while the UI is
 * subscribed and for five seconds after the last subscriber leaves. Writes run as coroutines in
 * viewModelScope. The phrase list combines the store's phrase flow with a selected category id and
 * a search query, which are held in private MutableStateFlows. Each write catches StoreError and
 * turns it through friendly into a localized string on message, which the UI clears with
 * consumeMessage; onDone callbacks run only after a write finishes without a StoreError.
 */
package au.dorvetec.cskeyboard.app

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import au.dorvetec.cskeyboard.R
import au.dorvetec.cskeyboard.core.data.CSKBStore
import au.dorvetec.cskeyboard.core.data.CategoryDeletePolicy
import au.dorvetec.cskeyboard.core.data.StoreError
import au.dorvetec.cskeyboard.core.model.BackupImportMode
import au.dorvetec.cskeyboard.core.model.Category
import au.dorvetec.cskeyboard.core.model.CategorySummary
import au.dorvetec.cskeyboard.core.model.Phrase
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Exposes [CSKBStore] data and operations to the UI. Store errors are turned into user-facing
 * messages on [message].
 */
class AppViewModel(
    private val store: CSKBStore,
    private val appContext: Context,
) : ViewModel() {
    /**
     * Holds an empty list until the store first emits; createCategory reads this current value to
     * pick a new category's sort order.
     */
    val categories: StateFlow<List<CategorySummary>> = store.observeCategoriesWithCounts()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Null means no category filter, so every phrase is listed; deleteCategory resets this to null
     * when the selected category is removed.
     */
    private val selectedCategory = MutableStateFlow<Long?>(null)
    val selectedCategoryId: StateFlow<Long?> = selectedCategory.asStateFlow()

    private val searchQuery = MutableStateFlow("")
    val query: StateFlow<String> = searchQuery.asStateFlow()

    /**
     * Filtered phrases: a non-blank query searches phrase content across all categories (case-insensitive);
     * otherwise it narrows to the selected category.
     */
    val phrases: StateFlow<List<Phrase>> =
        combine(store.observePhrases(), selectedCategory, searchQuery) { all, category, query ->
            val q = query.trim()
            // The query takes priority over the category: with query " tea " and category 4
            // selected, phrases from every category containing "Tea" are shown. A query of only
            // spaces trims to empty and falls back to the category filter.
            if (q.isNotEmpty()) {
                all.filter { it.content.contains(q, ignoreCase = true) }
            } else {
                // With no selected category, the full list is passed through unfiltered.
                category?.let { id -> all.filter { it.categoryId == id } } ?: all
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Counts every stored phrase, ignoring the current query and category filter.
     */
    val totalPhraseCount: StateFlow<Int> = store.observePhrases()
        .map { it.size }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /**
     * Holds at most one pending message, so a new message replaces one the UI has not yet
     * consumed.
     */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    fun consumeMessage() { _message.value = null }
    fun selectCategory(id: Long?) { selectedCategory.value = id }

    fun setQuery(value: String) { searchQuery.value = value }

    suspend fun loadPhrase(id: Long): Phrase? = store.fetchPhrase(id)

    fun savePhrase(id: Long?, content: String, categoryId: Long?, onDone: () -> Unit) {
        viewModelScope.launch {
            try {
                if (id == null) {
                    // New phrases go after all existing phrases, not just those in the current
                    // category. With 3 phrases stored, the new one gets sortOrder 3.
                    store.createPhrase(content = content, categoryId = categoryId, sortOrder = store.fetchPhrases().size)
                } else {
                    // Fetches the stored phrase so that fields other than content and categoryId
                    // are kept by the copy; a missing id becomes a NotFound message.
                    val existing = store.fetchPhrase(id) ?: throw StoreError.NotFound
                    store.updatePhrase(existing.copy(content = content, categoryId = categoryId))
                }
                // Skipped when a StoreError is thrown, so the caller's completion runs only after
                // a successful write.
                onDone()
            } catch (e: StoreError) {
                _message.value = friendly(e)
            }
        }
    }

    fun deletePhrase(id: Long, onDone: () -> Unit) {
        viewModelScope.launch {
            try {
                store.deletePhrase(id)
                onDone()
            } catch (e: StoreError) {
                _message.value = friendly(e)
            }
        }
    }

    fun createCategory(name: String) {
        viewModelScope.launch {
            try {
                // With 3 categories in the shared flow, the new category gets sortOrder 3; the
                // count comes from the flow's current value, not from a store fetch.
                store.createCategory(name, sortOrder = categories.value.size)
            } catch (e: StoreError) {
                _message.value = friendly(e)
            }
        }
    }

    fun renameCategory(category: Category, newName: String) {
        viewModelScope.launch {
            try {
                store.updateCategory(category.copy(name = newName))
            } catch (e: StoreError) {
                _message.value = friendly(e)
            }
        }
    }

    fun deleteCategory(id: Long, policy: CategoryDeletePolicy) {
        viewModelScope.launch {
            try {
                store.deleteCategory(id, policy)
                // Clears the selection only after the delete succeeds, so the phrase filter stops
                // matching a removed category id.
                if (selectedCategory.value == id) selectedCategory.value = null
            } catch (e: StoreError) {
                _message.value = friendly(e)
            }
        }
    }

    /** Persist a user-chosen category order. */
    fun reorderCategories(orderedIds: List<Long>) {
        viewModelScope.launch {
            try {
                store.reorderCategories(orderedIds)
            } catch (e: StoreError) {
                _message.value = friendly(e)
            }
        }
    }

    /**
     * Not wrapped in try, so any error from export reaches the caller instead of message.
     */
    suspend fun exportBackupJson(): String = store.exportBackupJson()

    fun importJson(json: String, mode: BackupImportMode) {
        viewModelScope.launch {
            try {
                store.importBackupJson(json, mode)
                // Set only after the import completes without a StoreError; a failure shows the
                // error text instead.
                _message.value = appContext.getString(R.string.msg_imported)
            } catch (e: StoreError) {
                _message.value = friendly(e)
            }
        }
    }

    /** Surface a UI-originated message through the same message flow. */
    fun postMessage(text: String) { _message.value = text }

    /**
     * The when has no else branch, so it compiles only while it covers every StoreError subtype;
     * adding a subtype requires a message here.
     */
    private fun friendly(error: StoreError): String = when (error) {
        is StoreError.DuplicateCategoryName -> appContext.getString(R.string.err_duplicate_category, error.name)
        StoreError.EmptyContent -> appContext.getString(R.string.err_empty_content)
        StoreError.EmptyCategoryName -> appContext.getString(R.string.err_empty_category)
        StoreError.NotFound -> appContext.getString(R.string.err_not_found)
        is StoreError.UnsupportedSchema -> appContext.getString(R.string.err_unsupported_schema, error.version)
        is StoreError.InvalidBackup -> appContext.getString(R.string.err_invalid_backup, error.reason)
    }
}
