/*
 * Switches the VPN to the chosen location. It stops any running tunnel, then asks the server for a
 * proxy for the location code and license key. It stores that proxy, then either starts the tunnel
 * at once or first asks the user for VPN consent. Results go back through the Compose states
 * passed in, and isLoading is cleared on every exit path.
 */
package com.galvelia.app

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.galvelia.app.data.LocationItem
import com.galvelia.app.data.ProxyItem
import com.galvelia.app.data.RetrofitClient
import com.galvelia.app.data.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun connectToLocation(
    context: Context,
    targetLoc: LocationItem,
    scope: CoroutineScope,
    vpnLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    startVpnAction: (ProxyItem) -> Unit,
    onResult: (Boolean) -> Unit,
    isConnected: MutableState<Boolean>,
    savedLicenseKey: State<String>,
    currentConnectionProxy: MutableState<ProxyItem?>,
    settingsManager: SettingsManager,
    isLoading: MutableState<Boolean>
) {
    try {
        // When already connected, the service is sent a disconnect action and given one second
        // before the new proxy is requested.
        if (isConnected.value) {
            val stopIntent = Intent(context, MyVpnService::class.java).apply { action = "com.galvelia.app.ACTION_DISCONNECT" }
            context.startService(stopIntent)
            delay(1000)
        }
        val response = RetrofitClient.api.getConnection(targetLoc.code, savedLicenseKey.value)
        if (response.success && response.proxy != null) {
            currentConnectionProxy.value = response.proxy
            // Saving runs in its own coroutine on the given scope, so the connect steps don't wait
            // for it.
            scope.launch { settingsManager.saveLastProxy(response.proxy) }
            // prepare returns null if the app already holds VPN consent, or an intent asking for
            // it otherwise.
            val vpnIntent = VpnService.prepare(context)
            if (vpnIntent != null) {
                vpnLauncher.launch(vpnIntent)
            } else {
                startVpnAction(currentConnectionProxy.value!!)
                // With consent pending, the launcher's result starts the VPN instead.
                isConnected.value = true
            }
            // Reports only that a proxy was received, since on the consent path isConnected stays
            // unset here.
            onResult(true)
        } else {
            Toast.makeText(context, context.getString(R.string.api_error, response.error), Toast.LENGTH_SHORT).show()
            isConnected.value = false
            onResult(false)
        }
    } catch (e: Exception) {
        Toast.makeText(context, context.getString(R.string.api_error, e.message), Toast.LENGTH_SHORT).show()
        e.printStackTrace()
        isConnected.value = false
        onResult(false)
    } finally {
        isLoading.value = false
    }
}
