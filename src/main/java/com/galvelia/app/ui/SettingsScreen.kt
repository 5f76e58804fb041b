/*
 * Builds the settings screen. SettingsScreen collects the protocol and switch flows from its own
 * SettingsManager and hands those states, with its coroutine scope, to SecurityFeatureItems. The
 * functions below draw the header, the protocol radio rows, split tunneling and the link to App
 * selection. Every control only launches a save; what it shows comes back from the store through
 * the collected State, so a control changes only after its write lands. ScreenHeader is shared
 * with the App selection screen.
 */
package com.galvelia.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(onBack: () -> Unit, onAppSelection: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settingsManager = remember { SettingsManager(context) }
    // The initial values equal the stored defaults, so the first frame already shows what an empty
    // store means.
    val protocol = settingsManager.preferredProtocol.collectAsState(initial = "socks5")
    val splitTunneling = settingsManager.splitTunneling.collectAsState(initial = false)
    val killSwitch = settingsManager.killSwitch.collectAsState(initial = false)
    val alwaysOn = settingsManager.alwaysOn.collectAsState(initial = false)

    Column(modifier = Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 24.dp, vertical = 16.dp)) {
        ScreenHeader(stringResource(R.string.settings), onBack)
        // A lazy list with a single item, so the whole feature block scrolls as one unit.
        LazyColumn {
            item {
                // The States are passed whole rather than as values, so the reads happen inside
                // the children.
                SecurityFeatureItems(
                    scope = scope,
                    settingsManager = settingsManager,
                    onSelectApps = onAppSelection,
                    protocol = protocol,
                    splitTunneling = splitTunneling,
                    killSwitch = killSwitch,
                    alwaysOn = alwaysOn
                )
            }
        }
    }
}

/** A back button and the screen's title. */
@Composable
fun ScreenHeader(title: String, onBack: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(
            onClick = onBack,
            modifier = Modifier.background(Color.White.copy(alpha = 0.1f), CircleShape).size(40.dp)
        ) {
            // The content description is the translated Back text, which the tests use to find
            // this button.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.back), tint = Color.White)
        }
        Spacer(Modifier.width(12.dp))
        Text(title, color = TextWhite, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

/** The protocol, split tunneling and the way to App selection; each change is saved in scope. */
@Composable
fun SecurityGlassCardContent(
    onSelectApps: () -> Unit,
    scope: CoroutineScope,
    settingsManager: SettingsManager,
    protocol: State<String>,
    splitTunneling: State<Boolean>
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Text(stringResource(R.string.protocol), color = TextWhite, fontWeight = FontWeight.SemiBold)
        Row {
            // Only these two values can be saved from here. The stored one shows as selected, and
            // a stored value outside this list would select neither.
            listOf("socks5", "http").forEach { option ->
                Row(
                    modifier = Modifier
                        .selectable(protocol.value == option, role = Role.RadioButton) {
                            // Selecting the option already stored saves it again; the radio
                            // changes only after the store emits.
                            scope.launch { settingsManager.saveProtocol(option) }
                        }
                        .padding(end = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // With a null onClick the radio stays passive, so the row's selectable handles
                    // taps and reports the RadioButton role once.
                    RadioButton(
                        selected = protocol.value == option,
                        onClick = null,
                        colors = RadioButtonDefaults.colors(selectedColor = Blue500, unselectedColor = TextMuted)
                    )
                    // Shown upper-cased, so socks5 appears as SOCKS5, while the lower-case value
                    // is what gets stored.
                    Text(option.uppercase(), color = TextWhite, modifier = Modifier.padding(start = 4.dp))
                }
            }
        }
        // The switch writes only the flag; which apps bypass the tunnel follows from it through
        // splitTunnelApps.
        FeatureSwitch(
            title = stringResource(R.string.split_tunneling),
            description = stringResource(R.string.split_tunneling_desc),
            checked = splitTunneling.value,
            onCheckedChange = { isChecked -> scope.launch { settingsManager.saveSplitTunneling(isChecked) } }
        )
        // Plain clickable text, so it opens App selection whether or not split tunneling is on.
        Text(
            text = stringResource(R.string.select_apps),
            color = Blue500,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.fillMaxWidth().clickable(onClick = onSelectApps).padding(vertical = 12.dp)
        )
    }
}

/** A setting that is on or off: the whole row toggles it. */
@Composable
fun FeatureSwitch(title: String, description: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // On a tap, toggleable passes !checked to onCheckedChange; for example, it passes true when
    // the row showed off.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the text take the space the switch leaves and wrap, rather than push the
        // switch off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = TextWhite, fontWeight = FontWeight.SemiBold)
            Text(description, color = TextMuted, fontSize = 12.sp)
        }
        // A null onCheckedChange makes the Switch display-only, so taps reach the row's single
        // toggle.
        Switch(checked = checked, onCheckedChange = null, colors = SwitchDefaults.colors(checkedTrackColor = Blue500))
    }
}
