/*
 * Builds the security section of a lazy list: a heading, a glass card with protocol and
 * split-tunneling controls, and switches for kill switch and always-on. Each switch takes its
 * checked value only from a State passed in by the caller and saves toggles through
 * SettingsManager in a coroutine on the given scope.
 */
package com.galvelia.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galvelia.app.GlassCard
import com.galvelia.app.R
import com.galvelia.app.data.SettingsManager
import com.galvelia.app.ui.theme.Blue500

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.SecurityFeatureItems(
    scope: CoroutineScope,
    settingsManager: SettingsManager,
    onSelectApps: () -> Unit,
    protocol: State<String>,
    splitTunneling: State<Boolean>,
    killSwitch: State<Boolean>,
    alwaysOn: State<Boolean>
) {
    // Security Features Section
    Text(
        text = stringResource(R.string.security_features),
        modifier = Modifier.padding(bottom = 8.dp),
        color = Blue500,
        fontWeight = FontWeight.SemiBold
    )
    GlassCard {
        // Protocol and split-tunneling states, scope and manager are handed through unread here.
        SecurityGlassCardContent(
            onSelectApps = onSelectApps,
            scope = scope,
            settingsManager = settingsManager,
            protocol = protocol,
            splitTunneling = splitTunneling
        )
    }

    // The remember call, keyed on scope and settingsManager, reuses one callback lambda across
    // recompositions and builds a new one only when either key changes.
    FeatureSwitch(
        title = stringResource(R.string.kill_switch),
        description = stringResource(R.string.kill_switch_desc),
        checked = killSwitch.value,
        onCheckedChange = remember(scope, settingsManager) {
            { isChecked: Boolean ->
                scope.launch { settingsManager.saveKillSwitch(isChecked) }
            }
        }
    )

    // Same pattern as the kill switch; the switch shows a new value only after alwaysOn updates,
    // not at tap time.
    FeatureSwitch(
        title = stringResource(R.string.always_on),
        description = stringResource(R.string.always_on_desc),
        checked = alwaysOn.value,
        onCheckedChange = remember(scope, settingsManager) {
            { isChecked: Boolean ->
                scope.launch { settingsManager.saveAlwaysOn(isChecked) }
            }
        }
    )
}
