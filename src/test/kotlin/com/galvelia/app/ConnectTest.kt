/*
 * Covers connecting from the home screen: the service intent's action and extras, the saved proxy,
 * refused consent, an API refusal, switching locations, disconnecting, the connected state at
 * start, and MyVpnService stopping itself. Most tests hold consent through connectWithConsentHeld
 * and then read the intents the app started.
 */
package com.galvelia.app

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.galvelia.app.data.ProxyItem
import com.galvelia.stub.VendorApiStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

class ConnectTest : AppTest() {
    @Test
    fun connectStartsTheServiceWithTheProxyAndSavesIt() {
        // Chosen, but split tunneling is off: no app bypasses the tunnel.
        runBlocking { settings.saveSplitTunnelApp("com.example.bank", true) }
        val started = connectWithConsentHeld()
        var saved: ProxyItem? = null
        // The proxy is saved asynchronously, so it is polled until present.
        await { saved = runBlocking { settings.lastProxyDetails.first() }; saved != null }
        assertEquals("us-user", saved!!.username)
        assertEquals(CONNECT, started.action)
        // Compares all extras in one list. The empty SPLIT_APPS shows that the chosen app is not
        // sent while split tunneling is off.
        assertEquals(
            saved!!.run { listOf(ip, port, username, password, type, "socks5", arrayListOf<String>()) },
            listOf("PROXY_IP", "PROXY_PORT", "PROXY_USER", "PROXY_PASS", "PROXY_TYPE", "ROUTING_MODE", "SPLIT_APPS").map { started.extras!!.get(it) }
        )
    }

    @Test
    fun refusedConsentLeavesItDisconnected() {
        val home = launchHome()
        connect()
        lateinit var activity: Activity
        home.onActivity { activity = it }
        // With the default prepare result, Connect starts the consent activity; the test answers
        // it with a cancel.
        await { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val consent = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        waitForText("Select a location and connect")
        rule.onNodeWithText("Connect").assertExists()
        assertTrue(startedServices().isEmpty())
    }

    @Test
    fun connectWithoutLocationAsksForOne() {
        // With the API unavailable no locations load, so none is selected.
        VendorApiStub.available = false
        launch()
        // The click is repeated on every poll until the expected toast is the latest one.
        await { connect(); latestToast() == "Select a location first" }
    }

    @Test
    fun refusalShowsApiErrorAndStaysDisconnected() {
        ShadowVpnService.setPrepareResult(null)
        launchHome()
        rule.onNodeWithText("Japan").performClick()
        connect()
        waitForToast("Connection failed: No free proxy in JP")
        rule.onNodeWithText("Connect").assertExists()
        assertTrue(startedServices().isEmpty())
    }

    @Test
    fun anotherLocationWhileConnectedSwitchesTheTunnel() {
        connectWithConsentHeld()
        rule.onNodeWithText("Germany").performClick()
        // Switching sends a disconnect first and then a connect for the new location, in that
        // order.
        val (stop, start) = awaitServices(2)
        assertEquals(listOf(DISCONNECT, CONNECT), listOf(stop.action, start.action))
        assertEquals("de-user", start.getStringExtra("PROXY_USER"))
        waitForText("Connected to 🇩🇪")
    }

    @Test
    fun buttonWhileConnectedDisconnects() {
        connectWithConsentHeld()
        // While connected, the button reads Connected and acts as the disconnect control.
        rule.onNodeWithText("Connected").performClick()
        assertEquals(DISCONNECT, awaitServices(1).single().action)
        waitForText("Select a location and connect")
    }

    @Test
    fun activeVpnWithSavedProxyShowsConnectedAtStart() {
        runBlocking { saveStartVpnProxy(settings, ProxyItem("192.0.2.20", 1080, "de-user", "de-pass", "socks5")) }
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // The active network is reported with the VPN transport.
        val vpn = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, vpn)
        // The connected state comes from the running VPN and the saved proxy at launch, with no
        // Connect click.
        launchHome()
        waitForText("Connected")
    }

    @Test
    fun serviceStopsWhenNoTunnelIsEstablishedAndOnDisconnect() {
        // The connect intent is the one startVpnService sent. In connect, the service stops itself
        // only when establish gives no tunnel.
        startVpnService(app, ProxyItem("192.0.2.20", 1080, "de-user", "de-pass", "socks5"), "http")
        for (intent in listOf(startedServices().single(), Intent(DISCONNECT))) {
            val service = Robolectric.buildService(MyVpnService::class.java, intent).create().startCommand(0, 1).get()
            assertTrue(intent.action, shadowOf(service).isStoppedBySelf)
        }
    }
}
