/*
 * Drives the settings and App selection screens. Each switch and the protocol must show and be
 * stored. A protocol change while connected must restart the service with the new mode. A chosen
 * app must reach the next connect as SPLIT_APPS.
 */
package com.galvelia.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

class SettingsTest : AppTest() {
    private fun openSettings() {
        headerButton(2).performClick()
        waitForText("Security features")
    }

    private fun switchOn(title: String) {
        rule.onNodeWithText(title).performClick()
        // The click only launches a save, so the switch is polled until the stored value has come
        // back to it.
        await { runCatching { rule.onNodeWithText(title).assertIsOn() }.isSuccess }
    }

    private fun back(to: String) {
        rule.onNodeWithContentDescription("Back").performClick()
        waitForText(to)
    }

    @Test
    fun eachSettingIsShownAndStored() {
        launchHome()
        openSettings()
        listOf("Kill switch", "Always-on VPN", "Split tunneling").forEach(::switchOn)
        rule.onNodeWithText("HTTP").performClick()
        await { runCatching { rule.onNodeWithText("HTTP").assertIsSelected() }.isSuccess }
        runBlocking {
            // Reads the store directly, to show that each change reached it and not only the UI.
            assertEquals(listOf(true, true, true, "http"), listOf(settings.killSwitch.first(), settings.alwaysOn.first(), settings.splitTunneling.first(), settings.preferredProtocol.first()))
        }
        back("Japan")
    }

    @Test
    fun protocolChangeWhileConnectedRestartsTheService() {
        connectWithConsentHeld()
        openSettings()
        rule.onNodeWithText("HTTP").performClick()
        val (stop, start) = awaitServices(2)
        // The restart carries the new protocol as ROUTING_MODE.
        assertEquals(listOf(DISCONNECT, CONNECT, "http"), listOf(stop.action, start.action, start.getStringExtra("ROUTING_MODE")))
    }

    @Test
    fun chosenAppIsSentOnTheNextConnect() {
        val launcherApps = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val bank = ResolveInfo().apply {
            nonLocalizedLabel = "Bank"
            activityInfo = ActivityInfo().apply { packageName = "com.example.bank"; name = "com.example.bank.Main" }
        }
        // Registers one launcher app, so the selection list has a known entry.
        shadowOf(app.packageManager).addResolveInfoForIntent(launcherApps, bank)
        ShadowVpnService.setPrepareResult(null)
        launchHome()
        openSettings()
        switchOn("Split tunneling")
        rule.onNodeWithText("Select apps").performClick()
        waitForText("com.example.bank")
        // switchOn works on the app row too, since that row is toggleable and carries the label as
        // text.
        switchOn("Bank")
        assertEquals(setOf("com.example.bank"), runBlocking { settings.selectedApps.first() })
        // Back from App selection lands on Settings, then back again lands on Home.
        back("Kill switch")
        back("Japan")
        connect()
        // Split tunneling is on and the app is chosen, so it is sent in the connect intent's list.
        assertEquals(arrayListOf("com.example.bank"), awaitServices(1).single().getStringArrayListExtra("SPLIT_APPS"))
    }
}
