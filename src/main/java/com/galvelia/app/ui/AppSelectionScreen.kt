/*
 * Lists every app that has a launcher entry and lets the user tick the ones to keep out of the
 * tunnel. Ticks are read from SettingsManager.selectedApps, and each toggle is saved at once
 * through saveSplitTunnelApp. The checkboxes therefore follow the store rather than local state.
 * The app list is built once and kept while the screen stays composed, so apps installed meanwhile
 * do not appear.
 */
package com.galvelia.app.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvelia.app.R
import com.galvelia.app.data.SettingsManager
import com.galvelia.app.ui.theme.Blue500
import com.galvelia.app.ui.theme.TextMuted
import com.galvelia.app.ui.theme.TextWhite
import kotlinx.coroutines.launch

/** The launchable apps; a ticked one bypasses the tunnel while split tunneling is on. */
@Composable
fun AppSelectionScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so that recompositions reuse one manager.
    val settingsManager = remember { SettingsManager(context) }
    // Starts empty, so no box shows ticked until the store's first value arrives.
    val selectedApps by settingsManager.selectedApps.collectAsState(initial = emptySet())
    // Label and package name of each app with a launcher entry.
    val apps = remember {
        val pm = context.packageManager
        // An app with several launcher activities appears once, under the label of the first. The
        // list is then sorted case-insensitively, so "bank" comes before "Camera".
        pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.loadLabel(pm).toString() to it.activityInfo.packageName }
            .distinctBy { it.second }
            .sortedBy { it.first.lowercase() }
    }

    Column(modifier = Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 24.dp, vertical = 16.dp)) {
        ScreenHeader(stringResource(R.string.select_apps), onBack)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(apps) { (label, packageName) ->
                val selected = packageName in selectedApps
                // The whole row is the toggle, and isChecked is the flipped value. The new state
                // appears only once the save reaches the store and selectedApps emits again.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .toggleable(value = selected, role = Role.Checkbox) { isChecked ->
                            scope.launch { settingsManager.saveSplitTunnelApp(packageName, isChecked) }
                        }
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(label, color = TextWhite, fontWeight = FontWeight.SemiBold)
                        Text(packageName, color = TextMuted, fontSize = 12.sp)
                    }
                    // With a null onCheckedChange the box takes no clicks of its own, so the row's
                    // toggle alone handles them.
                    Checkbox(checked = selected, onCheckedChange = null, colors = CheckboxDefaults.colors(checkedColor = Blue500))
                }
            }
        }
    }
}
