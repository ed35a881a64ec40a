/*
 * Builds the two-pane library from five view model flows: categories, phrases, the total count,
 * the selected category id and the query. The left lazy list starts with an "all" item and then
 * has one item per category. The right list starts with the search field and a section header,
 * then has one item per phrase. Sidebar taps go to selectCategory and typing goes to setQuery.
 * Phrase taps and the new-phrase button leave through onEditPhrase and onNewPhrase, so
 * MainActivity can change the screen.
 */
package au.dorvetec.cskeyboard.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import au.dorvetec.cskeyboard.R
import au.dorvetec.cskeyboard.app.AppViewModel
import au.dorvetec.cskeyboard.app.ui.components.PillBarButton
import au.dorvetec.cskeyboard.core.model.CategorySummary
import au.dorvetec.cskeyboard.core.model.Phrase
import au.dorvetec.cskeyboard.core.sync.PhraseDelivery

/**
 * The phrase library: categories with their counts on the left, the search field and the phrases
 * of the selected category (or of the search) on the right.
 */
@Composable
fun PhraseLibraryScreen(
    viewModel: AppViewModel,
    contentPadding: PaddingValues,
    onEditPhrase: (Long) -> Unit,
    onNewPhrase: (String?) -> Unit,
    onOpenCategories: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // This context opens the "cskb" prefs that PhraseDelivery reads on resume.
    val context = LocalContext.current
    // Read once per composition, so the lazy lists' counts, keys and items come from one list.
    val categories = viewModel.categories.collectAsStateWithLifecycle().value
    val phrases = viewModel.phrases.collectAsStateWithLifecycle().value
    val total by viewModel.totalPhraseCount.collectAsStateWithLifecycle()
    val selectedId by viewModel.selectedCategoryId.collectAsStateWithLifecycle()
    val query by viewModel.query.collectAsStateWithLifecycle()

    // On each resume, a text that the keyboard staged opens the editor prefilled with it.
    LifecycleResumeEffect(Unit) {
        // take returns null when nothing is staged, and then nothing happens. Otherwise the staged
        // text, "" for a blank phrase, goes to onNewPhrase. Taking also clears the entry, so a
        // later resume does not open the editor again.
        PhraseDelivery.take(context.getSharedPreferences("cskb", Context.MODE_PRIVATE))?.let(onNewPhrase)
        // LifecycleResumeEffect requires its block to end with this result, which runs when the
        // screen pauses or leaves composition.
        PhraseLibraryPauseOrDispose()
    }

    // The header falls back to the "all" label whenever selectedId matches no category in the
    // current list.
    val sectionName = categories.firstOrNull { it.category.id == selectedId }?.category?.name
        ?: stringResource(R.string.category_all)

    // The key lambdas below call these with an item index, and the !! there needs a non-null key
    // for every index. Category ids and phrase ids come from the same lists that set the counts.
    val sidebarKey = CategorySidebarKeySelector({ (it as CategorySummary).category.id }, categories)
    val detailKey = DetailColumnKeySelector({ (it as Phrase).id }, phrases)

    Column(Modifier.fillMaxSize().padding(contentPadding)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.app_name), Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            PillBarButton(stringResource(R.string.title_new_phrase), { onNewPhrase(null) }, bold = true)
        }
        Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            PillBarButton(stringResource(R.string.title_categories), onOpenCategories)
            PillBarButton(stringResource(R.string.title_settings), onOpenSettings)
        }
        Row(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.width(132.dp).fillMaxHeight().padding(horizontal = 8.dp)) {
                // The "all" item sits above the categories as its own item, without a key, and
                // receives the total phrase count.
                item { with(CategorySidebarAllItem(total, selectedId, viewModel::selectCategory)) { Content() } }
                // One item per category; the key and the content type are both looked up from the
                // same categories list.
                items(
                    count = categories.size,
                    key = { sidebarKey(it)!! },
                    contentType = CategorySidebarContentTypeSelector(CategorySidebarNullContentType, categories),
                ) { index ->
                    with(CategorySidebarItemContent(categories, selectedId, viewModel::selectCategory)) { Item(index) }
                }
            }
            LazyColumn(
                Modifier.weight(1f).fillMaxHeight().padding(end = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The search field and the section header are separate items, so they scroll away
                // together with the phrases.
                item { with(DetailSearchField(query, viewModel::setQuery)) { Content() } }
                item { with(DetailSectionHeader(sectionName, phrases)) { Content() } }
                // One item per phrase, keyed by phrase id; onEditPhrase is passed along with the
                // list.
                items(
                    count = phrases.size,
                    key = { detailKey(it)!! },
                    contentType = DetailColumnContentTypeSelector(DetailColumnNullContentType, phrases),
                ) { index ->
                    with(DetailPhraseItem(phrases, onEditPhrase)) { Item(index) }
                }
            }
        }
    }
}
