/*
 * Builds the single-activity Compose UI of a VPN client and turns taps into start and stop intents
 * for MyVpnService. AppNavigation keeps the connection state and the SettingsManager above a
 * three-way screen switch. It hands HomeScreen plain values and callbacks, and passes the same
 * state holders to the top-level connectToLocation. HomeScreen fetches the location list whenever
 * the stored license key changes, lets the user pick a location and toggles the connection through
 * those callbacks. Its dialogs either change the locale and recreate the activity, or save a new
 * license key, which refetches the list. Helper functions build the connect intent and turn
 * two-letter country codes into flags and display names.
 */
package com.galvelia.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvelia.app.data.LocationItem
import com.galvelia.app.data.ProxyItem
import com.galvelia.app.data.RetrofitClient
import com.galvelia.app.data.SettingsManager
import com.galvelia.app.ui.AppSelectionScreen
import com.galvelia.app.ui.SettingsScreen
import com.galvelia.app.ui.theme.Blue500
import com.galvelia.app.ui.theme.Cyan500
import com.galvelia.app.ui.theme.Green500
import com.galvelia.app.ui.theme.Navy800
import com.galvelia.app.ui.theme.Navy900
import com.galvelia.app.ui.theme.Purple500
import com.galvelia.app.ui.theme.TextMuted
import com.galvelia.app.ui.theme.TextWhite
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import java.util.Locale

/**
 * Hosts all the UI; moving between screens is a state change inside AppNavigation, not a new
 * activity.
 */
class MainActivity : ComponentActivity() {
    /**
     * Every resource this activity resolves goes through the context returned by
     * LocaleHelper.wrap, so the language picked in the dialog takes effect once the activity is
     * recreated.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AppNavigation() }
    }
}

/**
 * Screens that AppNavigation switches between: Settings opens from Home, AppSelection opens from
 * Settings, and each back action goes up one level.
 */
enum class Screen { Home, Settings, AppSelection }

/**
 * Owns every piece of state that must survive a screen switch, because HomeScreen's own remembered
 * state is dropped whenever another screen replaces it.
 */
@Composable
fun AppNavigation() {
    var currentScreen by remember { mutableStateOf(Screen.Home) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    
    // Settings used when (re)starting the service
    val settingsManager = remember { SettingsManager(context) }
    // Until the settings flows emit, these initial values apply: protocol "socks5", no
    // split-tunnel apps and an empty key.
    val protocol by settingsManager.preferredProtocol.collectAsState(initial = "socks5")
    val splitTunnelApps by settingsManager.splitTunnelApps.collectAsState(initial = emptySet())
    // Kept as a State object rather than a delegated value, because the State itself goes to
    // connectToLocation, which can then read whatever key is current when it runs.
    val licenseKey = settingsManager.licenseKey.collectAsState(initial = "")

    // VPN connection state, kept above the screen switch
    val isConnectedState = remember { mutableStateOf(false) }
    var isConnected by isConnectedState
    val currentConnectionProxyState = remember { mutableStateOf<ProxyItem?>(null) }
    var currentConnectionProxy by currentConnectionProxyState
    val isConnectingState = remember { mutableStateOf(false) }
    var isConnecting by isConnectingState

    // The lambda is rebuilt on each recomposition, so it uses the current protocol and
    // split-tunnel set. The set is copied into an ArrayList because the intent extra takes one.
    // isConnected is set as soon as the intent is sent, without waiting for the service. The proxy
    // is already saved: connectToLocation saves it, and a restart reuses it.
    val startVpnAction = { proxy: ProxyItem ->
        startVpnService(context, proxy, protocol, ArrayList(splitTunnelApps))
        isConnected = true
    }

    // Effect to restart service when protocol changes
    LaunchedEffect(protocol) {
        // Also runs on the first composition and again when the stored protocol replaces the
        // initial "socks5". It acts only while a connection is recorded, so a protocol change
        // while disconnected just applies to the next connect.
        if (isConnected && currentConnectionProxy != null) {
            // Restart without requiring prepare() again
            val stopIntent = Intent(context, MyVpnService::class.java).apply { this.action = "com.galvelia.app.ACTION_DISCONNECT" }
            context.startService(stopIntent)
            // If the protocol changes again during this wait, the effect is cancelled and
            // relaunched, so the start for the older protocol never happens.
            delay(1000) // Give the service time to stop
            startVpnAction(currentConnectionProxy!!)
        }
    }

    // Restore connection state if a VPN is already active at start
    LaunchedEffect(Unit) {
        // A null active network, or missing capabilities, counts as no VPN, because the safe call
        // below then yields false.
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork
        val caps = connectivityManager.getNetworkCapabilities(activeNetwork)
        val isVpnActive = caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        
        if (isVpnActive) {
            // first() suspends until the stored proxy is read. With a VPN up but no saved proxy,
            // the UI stays disconnected.
            val lastProxy = settingsManager.lastProxyDetails.first()
            if (lastProxy != null) { 
                isConnected = true
                currentConnectionProxy = lastProxy
            }
        }
    }

    // The callback starts the tunnel only for RESULT_OK and only while a proxy is recorded; any
    // other result leaves the state as it was.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK && currentConnectionProxy != null) {
            startVpnAction(currentConnectionProxy!!)
        }
    }

    // Ignores taps while a connect is in progress. This lambda sets isConnecting but never clears
    // it; the holder is passed to the callee, so resetting it is left to that call.
    val connectToLocation = { targetLoc: LocationItem, onResult: (Boolean) -> Unit ->
        if (!isConnecting) {
            isConnecting = true
            scope.launch {
                // The package-qualified name picks the top-level function rather than this local
                // value of the same name.
                com.galvelia.app.connectToLocation(
                    context, targetLoc, scope, launcher, startVpnAction, onResult, isConnectedState,
                    licenseKey, currentConnectionProxyState, settingsManager, isConnectingState
                )
            }
        }
    }

    // Clears the state as soon as the intent is sent, without waiting for the service, and leaves
    // isConnecting as it is.
    val disconnect = {
        val intent = Intent(context, MyVpnService::class.java).apply { this.action = "com.galvelia.app.ACTION_DISCONNECT" }
        context.startService(intent)
        isConnected = false
        currentConnectionProxy = null
    }

    // The two blurred circles sit first in the Box, so they are drawn behind whichever screen
    // follows.
    Box(modifier = Modifier.fillMaxSize().background(Navy900)) {
        // Background Gradient Blobs
        Box(modifier = Modifier.offset(x = (-100).dp, y = (-100).dp).size(300.dp).background(Blue500.copy(alpha = 0.2f), CircleShape).blur(80.dp))
        Box(modifier = Modifier.align(Alignment.BottomEnd).offset(x = 100.dp, y = 100.dp).size(300.dp).background(Purple500.copy(alpha = 0.2f), CircleShape).blur(80.dp))

        // Only one branch is composed at a time. Leaving Home discards its fetched locations and
        // selection, and returning there triggers a new fetch.
        when (currentScreen) {
            Screen.Home -> HomeScreen(
                isConnected = isConnected,
                isConnecting = isConnecting,
                onSettingsClick = { currentScreen = Screen.Settings },
                onConnect = connectToLocation,
                onDisconnect = disconnect,
                settingsManager = settingsManager
            )
            Screen.Settings -> SettingsScreen(
                onBack = { currentScreen = Screen.Home },
                onAppSelection = { currentScreen = Screen.AppSelection }
            )
            Screen.AppSelection -> AppSelectionScreen(
                onBack = { currentScreen = Screen.Settings }
            )
        }
    }
}

/**
 * Shows the connect button, the location list and the header actions. Connection state comes in as
 * parameters, so every connect or disconnect goes through AppNavigation's callbacks; HomeScreen
 * owns only the list, the selection, the premium flag and the dialog toggles.
 */
@Composable
fun HomeScreen(
    isConnected: Boolean,
    isConnecting: Boolean,
    onSettingsClick: () -> Unit,
    onConnect: (LocationItem, (Boolean) -> Unit) -> Unit,
    onDisconnect: () -> Unit,
    settingsManager: SettingsManager
) {
    val context = LocalContext.current
    var locations by remember { mutableStateOf<List<LocationItem>>(emptyList()) }
    var selectedLocation by remember { mutableStateOf<LocationItem?>(null) }
    var isPremiumUser by remember { mutableStateOf(false) }
    var isLocalLoading by remember { mutableStateOf(false) }
    var showLanguageDialog by remember { mutableStateOf(false) }
    var showLicenseDialog by remember { mutableStateOf(false) }
    
    // Read from SettingsManager again here rather than passed in, so a saved key re-keys the fetch
    // effect below.
    val currentLicenseKey by settingsManager.licenseKey.collectAsState(initial = "")
    val scope = rememberCoroutineScope()

    // Runs first with the "" placeholder and again once the stored key loads, so a saved key can
    // cause two requests; a key change cancels the running request. On failure the previous list
    // and premium flag stay as they were, and the error is shown unless the request was cancelled.
    LaunchedEffect(currentLicenseKey) {
        isLocalLoading = true
        try {
            val response = RetrofitClient.api.getLocations(currentLicenseKey)
            // When success is false the list, the premium flag and the selection stay unchanged,
            // and no message is shown.
            if (response.success) {
                locations = response.locations
                isPremiumUser = response.isPremium
                // The first run uses the empty initial key, so this warning can appear only after
                // a stored or newly saved non-empty key comes back as not premium.
                if (currentLicenseKey.isNotEmpty() && !isPremiumUser) {
                    Toast.makeText(context, "License expired or invalid. Switching to free mode.", Toast.LENGTH_LONG).show()
                }
                // An existing selection is kept across refetches even if its code is missing from
                // the new list. Only when nothing is selected does the first location get picked.
                if (locations.isNotEmpty() && selectedLocation == null) {
                    selectedLocation = locations[0]
                }
            }
        } catch (e: Exception) {
            if (e !is CancellationException) Toast.makeText(context, context.getString(R.string.api_error, e.message), Toast.LENGTH_SHORT).show()
        } finally {
            isLocalLoading = false
        }
    }

    // Combines the app-wide connect flag with this screen's fetch flag; either one blocks the main
    // button.
    val effectiveIsLoading = isConnecting || isLocalLoading

    Column(
        modifier = Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Header
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Lock, null, modifier = Modifier.size(28.dp), tint = Cyan500)
                Spacer(Modifier.width(8.dp))
                Column {
                    Text("Example VPN", color = TextWhite, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    // Reflects the last successful response, so the badge stays after a failed
                    // refetch.
                    if (isPremiumUser) {
                        Text(
                            "PREMIUM", 
                            color = Green500, 
                            fontSize = 10.sp, 
                            fontWeight = FontWeight.Black,
                            modifier = Modifier.border(1.dp, Green500, RoundedCornerShape(4.dp)).padding(horizontal = 4.dp)
                        )
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Opens the license dialog. The key typed there is stored through SettingsManager,
                // and that restarts the location fetch.
                IconButton(
                    onClick = { showLicenseDialog = true },
                    modifier = Modifier.background(Color.White.copy(alpha = 0.1f), CircleShape).size(40.dp)
                ) {
                    Icon(Icons.Default.Star, null, tint = Color.White)
                }
                Spacer(Modifier.width(12.dp))
                IconButton(
                    onClick = { showLanguageDialog = true },
                    modifier = Modifier.background(Color.White.copy(alpha = 0.1f), CircleShape).size(40.dp)
                ) {
                    Icon(Icons.Default.Language, null, tint = Color.White)
                }
                Spacer(Modifier.width(12.dp))
                IconButton(
                    onClick = onSettingsClick,
                    modifier = Modifier.background(Color.White.copy(alpha = 0.1f), CircleShape).size(40.dp)
                ) {
                    Icon(Icons.Default.Settings, null, tint = Color.White)
                }
            }
        }

        Spacer(Modifier.height(32.dp))

        // Interactive Connection Button
        Box(
            contentAlignment = Alignment.Center, 
            modifier = Modifier
                .size(240.dp)
                .clickable { 
                    // Taps do nothing during a fetch or a connect. Otherwise a tap disconnects
                    // when connected, and connects to the selected location when not.
                    if (effectiveIsLoading) return@clickable
                    if (isConnected) {
                        onDisconnect()
                    } else {
                        // The selection is still null when the fetch failed or returned an empty
                        // list.
                        if (selectedLocation == null) {
                            Toast.makeText(context, context.getString(R.string.select_location_first), Toast.LENGTH_SHORT).show()
                            return@clickable
                        }
                        // The result callback is empty, so this screen ignores whether the connect
                        // succeeded and relies on the isConnected parameter instead.
                        onConnect(selectedLocation!!) {}
                    }
                }
        ) {
            // Main outer glow when connected
            if (isConnected) {
                Box(modifier = Modifier.size(240.dp).background(Green500.copy(alpha = 0.2f), CircleShape).blur(20.dp))
                // Inner glow
                Box(modifier = Modifier.size(200.dp).background(Green500.copy(alpha = 0.4f), CircleShape))
            } else {
                // Plain ring when disconnected
                Box(modifier = Modifier.size(200.dp).background(Navy800, CircleShape).border(1.dp, Color.White.copy(alpha = 0.1f), CircleShape))
            }
            
            // Inner circle with gradient fill
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .size(160.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.verticalGradient(listOf(if (isConnected) Green500 else Navy800, if (isConnected) Color(0xFF059669) else Color(0xFF0F172A)))
                    )
                    .border(1.dp, if (isConnected) Green500 else Color.White.copy(alpha = 0.1f), CircleShape)
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.Lock, null, modifier = Modifier.size(48.dp), tint = if (isConnected) TextWhite else Cyan500)
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(if (isConnected) R.string.connected else R.string.connect), color = TextWhite, fontWeight = FontWeight.Bold)
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        
        // Description under the button
        val statusText = if (isConnected) {
            // The flag comes from the selected location, not from the proxy actually in use; with
            // nothing selected the text shows "VPN".
            val flag = selectedLocation?.code?.let { getFlagEmoji(it) } ?: "VPN"
            stringResource(R.string.connected_to, flag)
        } else {
            stringResource(R.string.select_location)
        }

        Text(
            text = statusText,
            color = if (isConnected) Green500 else TextMuted,
            fontSize = 14.sp
        )

        Spacer(Modifier.height(32.dp))

        // The spinner replaces the list only while disconnected. During a location switch while
        // connected, the list stays visible.
        if (effectiveIsLoading && !isConnected) {
            CircularProgressIndicator(color = Blue500)
        } else {
            // Locations List
            LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Highlighting compares codes, so a location still matches after a refetch even
                // when it is a new object.
                items(locations) { loc ->
                    LocationCard(
                        loc = loc,
                        isSelected = selectedLocation?.code == loc.code,
                        onClick = {
                            selectedLocation = loc
                            if (isConnected) {
                                // connectToLocation stops the old tunnel before the new connect.
                                onConnect(loc) {}
                            }
                        }
                    )
                }
            }
        }
    }
        
    // The new language is stored first, then the activity is recreated, so attachBaseContext wraps
    // the fresh context with it. If this context is not an Activity, nothing is recreated.
    if (showLanguageDialog) {
        LanguageSelectionDialog(
            onDismiss = { showLanguageDialog = false },
            onLanguageSelected = { langCode ->
                showLanguageDialog = false
                LocaleHelper.setLocale(context, langCode)
                (context as? Activity)?.recreate()
            }
        )
    }
        
    // The dialog closes at once, while the save runs in HomeScreen's scope. Once the key flow
    // emits the saved value, the fetch effect runs again with it; an empty key is saved like any
    // other.
    if (showLicenseDialog) {
        LicenseDialog(
            currentKey = currentLicenseKey,
            onDismiss = { showLicenseDialog = false },
            onSave = { newKey ->
                scope.launch {
                    settingsManager.saveLicenseKey(newKey)
                }
                showLicenseDialog = false
            }
        )
    }
}

/**
 * Edits a copy of the key and hands it back only through onSave; Cancel and outside taps discard
 * the edit.
 */
@Composable
fun LicenseDialog(
    currentKey: String,
    onDismiss: () -> Unit,
    onSave: (String) -> Unit
) {
    // Seeded from currentKey once per time the dialog is shown, so reopening it shows the stored
    // key again, not an earlier unsaved edit.
    var key by remember { mutableStateOf(currentKey) }
    val context = LocalContext.current
    AlertDialog(
        containerColor = Navy800,
        onDismissRequest = onDismiss,
        title = { Text("License Settings", color = TextWhite, fontWeight = FontWeight.Bold) },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                Text("Enter your license key to unlock premium servers:", color = TextMuted, fontSize = 14.sp)
                Spacer(Modifier.height(16.dp))
                OutlinedTextField(
                    value = key,
                    onValueChange = { key = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = TextWhite,
                        unfocusedTextColor = TextWhite,
                        focusedBorderColor = Blue500,
                        unfocusedBorderColor = TextMuted
                    )
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    text = "Get License",
                    color = Green500,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clickable {
                            // Opens the page in whatever app handles a VIEW intent for this
                            // address.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/pricing"))
                            context.startActivity(intent)
                        }
                        .padding(8.dp)
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { onSave(key) },
                colors = ButtonDefaults.buttonColors(containerColor = Blue500)
            ) {
                Text("Save")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancel", color = TextMuted)
            }
        }
    )
}

/**
 * Offers a fixed set of languages and reports the chosen code; applying it is left to the caller.
 */
@Composable
fun LanguageSelectionDialog(
    onDismiss: () -> Unit,
    onLanguageSelected: (String) -> Unit
) {
    AlertDialog(
        containerColor = Navy800,
        onDismissRequest = onDismiss,
        title = { Text("Select Language", color = TextWhite, fontWeight = FontWeight.Bold) },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                // Each name is shown in its own language; only the paired code is passed to
                // onLanguageSelected.
                val languages = listOf(
                    "English" to "en",
                    "Deutsch" to "de",
                    "Français" to "fr",
                    "Русский" to "ru",
                    "中文" to "zh"
                )
                languages.forEach { (name, code) ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onLanguageSelected(code) }
                            .padding(vertical = 12.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(text = name, color = TextWhite, fontSize = 16.sp)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Close", color = Blue500)
            }
        }
    )
}

/**
 * Sends ACTION_CONNECT to MyVpnService with the proxy details as extras. The action and the extra
 * names are plain string literals, so a receiver must use the same spellings.
 */
fun startVpnService(context: Context, proxy: ProxyItem?, forcedProtocol: String = "socks5", splitApps: ArrayList<String> = arrayListOf()) {
    val intent = Intent(context, MyVpnService::class.java).apply { 
        this.action = "com.galvelia.app.ACTION_CONNECT"
        // With a null proxy the intent carries no extras at all; the routing mode and split-app
        // list are left out too.
        if (proxy != null) {
            putExtra("PROXY_IP", proxy.ip)
            putExtra("PROXY_PORT", proxy.port)
            putExtra("PROXY_USER", proxy.username)
            putExtra("PROXY_PASS", proxy.password)
            putExtra("PROXY_TYPE", proxy.type)
            // The proxy's own type goes in PROXY_TYPE, and the chosen protocol goes separately in
            // ROUTING_MODE.
            putExtra("ROUTING_MODE", forcedProtocol)
            putStringArrayListExtra("SPLIT_APPS", splitApps)
        }
    }
    context.startService(intent)
}

/**
 * Draws one selectable location row with its flag, localized country name and a star when
 * selected.
 */
@Composable
fun LocationCard(loc: LocationItem, isSelected: Boolean, onClick: () -> Unit) {
    // The unselected border is transparent instead of absent, so both states keep the same size.
    val borderColor = if (isSelected) Blue500 else Color.Transparent
    val bgColor = if (isSelected) Navy800.copy(alpha = 0.8f) else Navy800.copy(alpha = 0.4f)
    
    Card(
        modifier = Modifier.fillMaxWidth().border(1.dp, borderColor, RoundedCornerShape(16.dp)).clickable { onClick() },
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = bgColor)
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Text(text = getFlagEmoji(loc.code), fontSize = 32.sp)
            Spacer(Modifier.width(16.dp))
            Column {
                Text(text = getCountryName(loc.code), color = TextWhite, fontWeight = FontWeight.SemiBold)
                Text(text = stringResource(R.string.auto_selection_best), color = TextMuted, fontSize = 12.sp)
            }
            Spacer(Modifier.weight(1f))
            if (isSelected) {
                Icon(Icons.Default.Star, null, tint = Blue500)
            }
        }
    }
}

/**
 * Shifts each of the first two code points from the letter range starting at 'A' into the Unicode
 * regional indicator range, and a pair of those shows as a flag. For "DE", 'D' is 0x44, so 0x44 -
 * 0x41 + 0x1F1E6 gives 0x1F1E9. Lowercase letters map to other symbols instead. Only a string
 * shorter than two characters throws, which yields the globe.
 */
fun getFlagEmoji(countryCode: String): String {
    return try {
        val firstLetter = Character.codePointAt(countryCode, 0) - 0x41 + 0x1F1E6
        val secondLetter = Character.codePointAt(countryCode, 1) - 0x41 + 0x1F1E6
        String(Character.toChars(firstLetter)) + String(Character.toChars(secondLetter))
    } catch (e: Exception) {
        "🌐"
    }
}

/**
 * Looks the code up as a country-only locale and names it in the current default language. For a
 * code Java cannot name, getDisplayCountry returns the code itself.
 */
fun getCountryName(code: String): String {
    return Locale("", code).getDisplayCountry(Locale.getDefault())
}

/**
 * Wraps content in a rounded, semi-transparent panel with a faint border; the content is clipped
 * to the 24 dp corners.
 */
@Composable
fun GlassCard(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(24.dp))
            .background(Navy800.copy(alpha = 0.6f))
            .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(24.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        content()
    }
}
