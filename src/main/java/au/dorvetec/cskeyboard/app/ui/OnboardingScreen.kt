/*
 * Shows a scrollable two-step setup screen for this input method. Step one opens the system
 * input-method settings and step two opens the keyboard picker. A status from
 * KeyboardStatusDetector is kept in Compose state, and its enabled and isDefault flags set each
 * StepCard's marker and button label and the bottom button's text. The bottom button calls onDone
 * whether or not the steps are complete.
 */
package au.dorvetec.cskeyboard.app.ui

import android.content.Intent
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import au.dorvetec.cskeyboard.R
import au.dorvetec.cskeyboard.permission.KeyboardStatusDetector

@Composable
fun OnboardingScreen(
    modifier: Modifier = Modifier,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    // 状态随每次回到前台重新检测（开启 ES 输入法后切回来，第 1 步应变「已完成」）。
    val status = remember { mutableStateOf(KeyboardStatusDetector.detect(context)) }
    // Keyed on Unit, so the block is not restarted on recomposition but runs on every ON_RESUME,
    // including the return from settings or the picker.
    LifecycleResumeEffect(Unit) {
        status.value = KeyboardStatusDetector.detect(context)
        // The effect must return a pause-or-dispose result, and there is nothing to undo here, so
        // the handler is empty.
        onPauseOrDispose { }
    }

    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        Text(stringResource(R.string.onboarding_welcome), style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        Text(
            stringResource(R.string.privacy_tagline),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.height(24.dp))

        // Step one's done flag is enabled, so the card ticks as soon as the keyboard is switched
        // on in system settings.
        StepCard(
            index = 1,
            title = stringResource(R.string.onboarding_step1_title),
            desc = stringResource(R.string.onboarding_step1_desc),
            done = status.value.enabled,
            actionLabel = stringResource(R.string.onboarding_action_settings),
            onAction = { context.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) },
        )
        Spacer(Modifier.height(12.dp))
        // Step two ticks only when isDefault is true; if getSystemService returns null, the ?.
        // call means tapping does nothing.
        StepCard(
            index = 2,
            title = stringResource(R.string.onboarding_step2_title),
            desc = stringResource(R.string.onboarding_step2_desc),
            done = status.value.isDefault,
            actionLabel = stringResource(R.string.onboarding_action_switch),
            onAction = {
                context.getSystemService(InputMethodManager::class.java)?.showInputMethodPicker()
            },
        )

        Spacer(Modifier.height(28.dp))
        // The label depends only on step one: with enabled=true and isDefault=false it still reads
        // finish rather than skip.
        Button(onClick = onDone, modifier = Modifier.fillMaxWidth()) {
            Text(
                stringResource(
                    if (status.value.enabled) R.string.onboarding_finish else R.string.onboarding_skip,
                ),
            )
        }
    }
}

/**
 * One numbered step with a marker, description and action button; done swaps the index for a tick.
 */
@Composable
private fun StepCard(index: Int, title: String, desc: String, done: Boolean, actionLabel: String, onAction: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (done) "✓" else "$index",
                    color = if (done) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                )
                // The two leading spaces separate the marker from the title.
                Text("  $title", style = MaterialTheme.typography.titleMedium)
            }
            Spacer(Modifier.height(6.dp))
            Text(desc, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(12.dp))
            OutlinedButton(onClick = onAction) {
                // When done, only the label changes to the redo text; the same onAction still
                // runs, so the user can repeat the step.
                Text(if (done) stringResource(R.string.onboarding_action_done_redo) else actionLabel)
            }
        }
    }
}
