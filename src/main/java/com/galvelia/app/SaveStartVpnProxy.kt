/*
 * Suspending pass-through that stores the proxy through the settings manager's saveLastProxy.
 */
package com.galvelia.app

import com.galvelia.app.data.ProxyItem
import com.galvelia.app.data.SettingsManager

suspend fun saveStartVpnProxy(settingsManager: SettingsManager, proxy: ProxyItem) {
    settingsManager.saveLastProxy(proxy)
}
