/*
 * Draws a tappable pill-shaped label in Compose, optionally led by a left arrow, with its colors
 * taken from the current MaterialTheme so it follows whichever scheme the enclosing theme
 * supplies. The enabled flag drives both the muted colors and whether clicks are accepted.
 */
package au.dorvetec.cskeyboard.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fully rounded pill text button with an optional leading back arrow.
 *
 * Horizontal padding 14dp (8dp before the arrow), label 16sp.
 * Background uses the surface color at 72% alpha (45% when disabled).
 */
@Composable
fun PillBarButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    bold: Boolean = false,
    showBack: Boolean = false,
) {
    // A 50 percent corner radius rounds each end into a full semicircle, whatever height the text
    // gives the row.
    val shape = RoundedCornerShape(50)
    val bg = MaterialTheme.colorScheme.surface.copy(alpha = if (enabled) 0.72f else 0.45f)
    // Disabled text and arrow share one faded tone, the variant color at half alpha, shown over
    // the more transparent disabled background.
    val fg = if (enabled) MaterialTheme.colorScheme.onSurface
        else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)

    // Clip comes before background and clickable so the fill and the press ripple stay inside the
    // pill; padding comes after clickable so the padded area also takes taps.
    Row(
        modifier = modifier
            .clip(shape)
            .background(bg, shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(start = if (showBack) 8.dp else 14.dp, end = 14.dp, top = 7.dp, bottom = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        if (showBack) {
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.KeyboardArrowLeft,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = fg,
            )
        }
        Text(
            text = text,
            color = fg,
            fontSize = 16.sp,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
        )
    }
}
