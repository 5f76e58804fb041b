/*
 * Suspending pass-through that stores the license key through the settings manager.
 */
package com.galvelia.app

import com.galvelia.app.data.SettingsManager

suspend fun saveLicenseKey(settingsManager: SettingsManager, key: String) {
    settingsManager.saveLicenseKey(key)
}
