/*
 * Keeps the user's settings in one Preferences DataStore and exposes each as a Flow that emits a
 * default until a value is stored, with a suspending save to change it. All instances share the
 * store, so each screen's own manager sees the other screens' writes. The last proxy is kept as
 * Gson JSON and the split-tunnel apps as a string set.
 */
package com.galvelia.app.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// One store for the whole app, whichever screen creates a SettingsManager.
internal val Context.settingsStore by preferencesDataStore("settings")

class SettingsManager(context: Context) {
    private val store = context.applicationContext.settingsStore
    private val gson = Gson()

    val licenseKey: Flow<String> = store.data.map { it[LICENSE_KEY] ?: "" }
    // The defaults match the initial values the settings screen passes to collectAsState, so its
    // first frame already shows what an empty store means.
    val preferredProtocol: Flow<String> = store.data.map { it[PROTOCOL] ?: "socks5" }
    val splitTunneling: Flow<Boolean> = store.data.map { it[SPLIT_TUNNELING] ?: false }
    val killSwitch: Flow<Boolean> = store.data.map { it[KILL_SWITCH] ?: false }
    val alwaysOn: Flow<Boolean> = store.data.map { it[ALWAYS_ON] ?: false }

    /** The apps chosen on the App selection screen. */
    val selectedApps: Flow<Set<String>> = store.data.map { it[SPLIT_APPS] ?: emptySet() }

    /** The apps that bypass the tunnel: the chosen ones while split tunneling is on, else none. */
    val splitTunnelApps: Flow<Set<String>> =
        store.data.map { if (it[SPLIT_TUNNELING] == true) it[SPLIT_APPS] ?: emptySet() else emptySet() }

    /** The proxy of the last connection, null until one is saved. */
    val lastProxyDetails: Flow<ProxyItem?> =
        store.data.map { prefs -> prefs[LAST_PROXY]?.let { gson.fromJson(it, ProxyItem::class.java) } }

    suspend fun saveLicenseKey(key: String) = save(LICENSE_KEY, key)
    suspend fun saveProtocol(protocol: String) = save(PROTOCOL, protocol)
    suspend fun saveSplitTunneling(enabled: Boolean) = save(SPLIT_TUNNELING, enabled)
    suspend fun saveKillSwitch(enabled: Boolean) = save(KILL_SWITCH, enabled)
    suspend fun saveAlwaysOn(enabled: Boolean) = save(ALWAYS_ON, enabled)
    // Stored as JSON that lastProxyDetails parses back, so ProxyItem's field names must stay the
    // same for saved values to load.
    suspend fun saveLastProxy(proxy: ProxyItem) = save(LAST_PROXY, gson.toJson(proxy))

    /** Adds the app to the chosen ones, or removes it. */
    suspend fun saveSplitTunnelApp(packageName: String, selected: Boolean) {
        // The read and the write happen in one edit transaction, so two quick toggles of different
        // apps both survive.
        store.edit { prefs ->
            val apps = prefs[SPLIT_APPS] ?: emptySet()
            // Adding an app already present or removing an absent one leaves the set unchanged;
            // for example, {a} + a is still {a}.
            prefs[SPLIT_APPS] = if (selected) apps + packageName else apps - packageName
        }
    }

    // One generic setter for every single-valued key; the key's type fixes what value it takes.
    private suspend fun <T> save(key: Preferences.Key<T>, value: T) {
        store.edit { it[key] = value }
    }

    private companion object {
        val LICENSE_KEY = stringPreferencesKey("license_key")
        val PROTOCOL = stringPreferencesKey("protocol")
        val SPLIT_TUNNELING = booleanPreferencesKey("split_tunneling")
        val SPLIT_APPS = stringSetPreferencesKey("split_apps")
        val KILL_SWITCH = booleanPreferencesKey("kill_switch")
        val ALWAYS_ON = booleanPreferencesKey("always_on")
        val LAST_PROXY = stringPreferencesKey("last_proxy")
    }
}
