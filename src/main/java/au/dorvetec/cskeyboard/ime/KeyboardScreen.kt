/*
 * Draws a phrase keyboard from a KeyboardState: an optional row of category chips, a bounded
 * content area, and a bar of fixed keys. Every user action is passed up through the callback
 * parameters; the only state kept here is whether the add menu is open. The content area shows a
 * two-column phrase grid when the state's mode is READY, and a centred title and message in any
 * other mode. The add menu is a card stacked over the whole layout, with a scrim that closes it on
 * any tap outside the card.
 */
package au.dorvetec.cskeyboard.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import au.dorvetec.cskeyboard.R
import au.dorvetec.cskeyboard.app.ui.theme.KeycapMutedDark
import au.dorvetec.cskeyboard.app.ui.theme.KeycapMutedLight
import au.dorvetec.cskeyboard.core.keyboard.KeyboardCategoryItem
import au.dorvetec.cskeyboard.core.keyboard.KeyboardContentMode
import au.dorvetec.cskeyboard.core.keyboard.KeyboardState
import au.dorvetec.cskeyboard.core.model.Phrase
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Hold timing for DeleteKey: one delete on press, another after 450 ms, then one every 90 ms.
 * Holding for one second gives deletes at about 0, 450, 540, 630, 720, 810, 900 and 990 ms, which
 * is eight in all.
 */
private const val REPEAT_DELAY_MS = 450L
private const val REPEAT_INTERVAL_MS = 90L
/**
 * Shared by the glyph, space, delete and phrase keys so their corners match.
 */
private val KeycapShape = RoundedCornerShape(10.dp)

@Composable
fun KeyboardScreen(
    state: KeyboardState,
    onPhraseClick: (Phrase) -> Unit,
    onSelectCategory: (Long?) -> Unit,
    onDelete: () -> Unit,
    onSpace: () -> Unit,
    onEnter: () -> Unit,
    onSwitchIme: () -> Unit,
    onAddClipboard: () -> Unit,
    onAddSelection: () -> Unit,
    onNewPhrase: () -> Unit
) {
    Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
        // The add menu is drawn as a floating overlay (see below) rather than
        // inline in the column, so it sits on top of the phrase grid.
        var menuOpen by remember { mutableStateOf(false) }

        // The Box stacks its children, so the overlay added after the Column is drawn above it and
        // receives touches first.
        Box(Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 10.dp, vertical = 8.dp)
            ) {
                // The 8dp spacer belongs with the row, so the gap above the content area is 16dp
                // when chips are shown and 8dp when the list is empty.
                if (state.categories.isNotEmpty()) {
                    CategoryRow(state.categories, onSelectCategory)
                    Spacer(Modifier.height(8.dp))
                }

                Spacer(Modifier.height(8.dp))
                // Content area bounded between 168dp and 232dp tall.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 168.dp, max = 232.dp)
                ) {
                    // Any mode other than READY shows the state's notice text instead of phrases.
                    if (state.mode == KeyboardContentMode.READY) {
                        PhraseGrid(state.phrases, onPhraseClick)
                    } else {
                        Notice(state.noticeTitle, state.noticeMessage)
                    }
                }

                Spacer(Modifier.height(8.dp))
                // The add key only opens the menu; the three add actions are reached through the
                // overlay.
                BottomBar(
                    onSwitchIme = onSwitchIme,
                    onSpace = onSpace,
                    onDelete = onDelete,
                    onEnter = onEnter,
                    onAddClick = { menuOpen = true }
                )
            }

            // Each menu action closes the menu before forwarding the call; a dismiss only closes
            // it.
            if (menuOpen) {
                AddMenuOverlay(
                    onDismiss = { menuOpen = false },
                    onAddClipboard = { menuOpen = false; onAddClipboard() },
                    onAddSelection = { menuOpen = false; onAddSelection() },
                    onNewPhrase = { menuOpen = false; onNewPhrase() }
                )
            }
        }
    }
}

@Composable
private fun CategoryRow(categories: List<KeyboardCategoryItem>, onSelectCategory: (Long?) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (category in categories) {
            // A category whose id is null gets ALL_KEY as its list key, and null is what its chip
            // passes to onSelectCategory.
            item(key = category.id ?: ALL_KEY) {
                CategoryItem(category, onSelectCategory)
            }
        }
    }
}

private const val ALL_KEY = -1L

@Composable
private fun PhraseGrid(phrases: List<Phrase>, onPhraseClick: (Phrase) -> Unit) {
    // Fills the 168 to 232dp content box and scrolls vertically when the phrases need more rows
    // than fit.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Phrase ids are used as item keys, so they must be unique within the list, or the lazy
        // grid throws.
        items(phrases, key = { it.id }) { phrase ->
            PhraseItem(phrase, onPhraseClick)
        }
    }
}

@Composable
private fun Notice(title: String, message: String) {
    // Centres the title and message both ways in the content area.
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 24.dp)
        )
    }
}

@Composable
private fun BottomBar(
    onSwitchIme: () -> Unit,
    onSpace: () -> Unit,
    onDelete: () -> Unit,
    onEnter: () -> Unit,
    onAddClick: () -> Unit
) {
    // Keys left to right: add, switch input method, space, delete, enter.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        GlyphKey("＋", onAddClick, label = stringResource(R.string.kb_add))
        GlyphKey("🌐", onSwitchIme, label = stringResource(R.string.kb_switch_ime))
        // Space takes the width left after four 44dp keys and four 8dp gaps. In a 340dp row that
        // leaves 340 − 176 − 32 = 132dp.
        SpaceKey(onSpace, modifier = Modifier.weight(1f))
        DeleteKey(onDelete)
        GlyphKey("⏎", onEnter, label = stringResource(R.string.kb_enter))
    }
}

/**
 * The add menu, rendered as a floating card anchored just above the "+" key,
 * overlaying the content instead of being placed inline.
 */
@Composable
private fun BoxScope.AddMenuOverlay(
    onDismiss: () -> Unit,
    onAddClipboard: () -> Unit,
    onAddSelection: () -> Unit,
    onNewPhrase: () -> Unit
) {
    // Full-area scrim beneath the card that dismisses the menu on outside taps.
    Box(
        Modifier
            .matchParentSize()
            .pointerInput(Unit) { detectTapGestures { onDismiss() } }
    )

    // Drawn after the scrim, so taps on the card reach the menu items. The 10dp start inset
    // matches the Column's side padding, which lines the card up with the add key. The 60dp bottom
    // inset is the 8dp bottom padding plus the 44dp key plus an 8dp gap, so the card sits just
    // above the bottom bar.
    Surface(
        modifier = Modifier
            .align(Alignment.BottomStart)
            .padding(start = 10.dp, bottom = 60.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 3.dp,
        shadowElevation = 6.dp
    ) {
        // Fixed 220dp width; the rows use fillMaxWidth, so each row is tappable across the whole
        // card.
        Column(modifier = Modifier.width(220.dp).padding(vertical = 6.dp)) {
            AddMenuItem(stringResource(R.string.kb_add_clipboard), onAddClipboard)
            AddMenuItem(stringResource(R.string.kb_add_selection), onAddSelection)
            AddMenuItem(stringResource(R.string.kb_add_new_phrase), onNewPhrase)
        }
    }
}

@Composable
private fun AddMenuItem(text: String, onClick: () -> Unit) {
    // The padding comes after clickable, so the 16dp by 12dp inset is part of the touch target.
    Text(
        text = text,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    )
}

/**
 * Chooses the muted key colour from the system dark-mode setting rather than from the
 * MaterialTheme colour scheme.
 */
@Composable
private fun keycapMutedColor(): Color {
    val dark = isSystemInDarkTheme()
    return if (dark) KeycapMutedDark else KeycapMutedLight
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GlyphKey(glyph: String, onClick: () -> Unit, label: String? = null) {
    // A content description is added only when a label is given; each call in BottomBar passes
    // one.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .size(44.dp)
            .then(if (label != null) Modifier.semantics { contentDescription = label } else Modifier),
        color = keycapMutedColor(),
        shape = KeycapShape,
        tonalElevation = 1.dp,
        shadowElevation = 0.dp
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(glyph, fontSize = 18.sp)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SpaceKey(onSpace: () -> Unit, modifier: Modifier = Modifier) {
    // Uses the surface colour, unlike the muted side keys; its width comes entirely from the
    // modifier the caller passes.
    Surface(
        onClick = onSpace,
        modifier = modifier.height(44.dp),
        color = MaterialTheme.colorScheme.surface,
        shape = KeycapShape,
        tonalElevation = 1.dp,
        shadowElevation = 0.dp
    ) {
        Box(contentAlignment = Alignment.Center) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.32f)
            )
        }
    }
}

@Composable
private fun DeleteKey(onDelete: () -> Unit) {
    // The repeat loop runs in this composition scope, so it is cancelled on release and also when
    // the key leaves composition.
    val scope = rememberCoroutineScope()
    val deleteLabel = stringResource(R.string.kb_delete)
    Box(
        modifier = Modifier
            .size(44.dp)
            .background(keycapMutedColor(), KeycapShape)
            .semantics { contentDescription = deleteLabel }
            .pointerInput(Unit) {
                // Deletes once on press, then keeps repeating while the key is held.
                detectTapGestures(onPress = {
                    onDelete()
                    val repeatJob = scope.launch {
                        // The first repeat waits the longer delay, so a quick tap deletes only
                        // once.
                        delay(REPEAT_DELAY_MS)
                        // Runs until the job is cancelled after tryAwaitRelease returns, which
                        // happens on release or when the gesture is cancelled.
                        while (true) {
                            onDelete()
                            delay(REPEAT_INTERVAL_MS)
                        }
                    }
                    tryAwaitRelease()
                    repeatJob.cancel()
                })
            },
        contentAlignment = Alignment.Center
    ) {
        Text("⌫", fontSize = 18.sp)
    }
}

/**
 * One category chip: name and phrase count; the selected chip takes the primary colour.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CategoryItem(item: KeyboardCategoryItem, onSelectCategory: (Long?) -> Unit) {
    // Passes the chip's id, which may be null, straight to the caller. The selected chip swaps to
    // the primary and onPrimary colours.
    Surface(
        onClick = { onSelectCategory(item.id) },
        color = if (item.isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface,
        contentColor = if (item.isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
        shape = RoundedCornerShape(50)
    ) {
        // Shows the name and count separated by a space, for example a name Work with 12 phrases
        // reads "Work 12".
        Text(
            "${item.name} ${item.phraseCount}",
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
        )
    }
}

/**
 * One phrase key: up to two lines of its text; a tap inserts the whole phrase.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PhraseItem(phrase: Phrase, onPhraseClick: (Phrase) -> Unit) {
    // At least 52dp tall; it grows when the text wraps to a second line.
    Surface(
        onClick = { onPhraseClick(phrase) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
        color = MaterialTheme.colorScheme.surface,
        shape = KeycapShape,
        tonalElevation = 1.dp
    ) {
        // Long content is cut at two lines with an ellipsis, but the click still hands the whole
        // Phrase to the callback.
        Text(
            phrase.content,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp)
        )
    }
}
