/*
 * Base for the app's Robolectric UI tests. Its rules run Compose on a test dispatcher and close
 * launched activities afterwards. Each test starts with VendorApiStub started and available and
 * with the settings store cleared. The helpers launch MainActivity, wait by polling while
 * advancing the Compose clock, read toasts and drain the services the app started. Subclasses can
 * then write each flow as clicks followed by awaited text, toasts or service intents.
 */
package com.galvelia.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galvelia.app.data.SettingsManager
import com.galvelia.app.data.settingsStore
import com.galvelia.stub.VendorApiStub
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Before
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** MainActivity against the vendor API stand-in, with empty settings. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    /**
     * Every scenario launched during a test, closed together afterwards.
     */
    private val activities = mutableListOf<ActivityScenario<MainActivity>>()

    // Outermost: closes the activities after the compose rule and runs what is left queued, so that no
    // dispatch of Compose's main dispatcher is lost when Robolectric resets the main looper.
    @get:Rule(order = 0)
    val closeActivities = object : ExternalResource() {
        override fun after() {
            activities.forEach { it.close() }
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        }
    }

    // Effects resume on the main thread, as on a device, not on the thread that ends a request.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1)
    val rule = createEmptyComposeRule(StandardTestDispatcher())
    val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Lazy, so the manager is made only by tests that read or seed the store.
     */
    val settings by lazy { SettingsManager(app) }

    @Before
    fun startApiAndClearSettings() {
        VendorApiStub.start()
        VendorApiStub.available = true
        // Clears the store every manager shares, so no earlier test's writes are read. runBlocking
        // finishes the edit before the test goes on.
        runBlocking { app.settingsStore.edit { it.clear() } }
    }

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { activities += it }

    /** Lets the app's clock run, in small steps, until the condition holds. */
    fun await(condition: () -> Boolean) {
        // Real time bounds the wait. Each pass sleeps briefly, moves the Compose clock 10 ms and
        // lets recomposition settle, and the wait fails after 10 s.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
            Thread.sleep(10)
            rule.mainClock.advanceTimeBy(10)
            rule.waitForIdle()
        }
    }

    /**
     * fetchSemanticsNodes on all matches returns an empty list, rather than failing, while the
     * text is absent.
     */
    fun waitForText(text: String) = await { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Null when no toast has been shown.
     */
    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

    fun waitForToast(text: String) = await { latestToast() == text }

    /** Home with its locations listed. */
    fun launchHome(): ActivityScenario<MainActivity> = launch().also { waitForText("Japan") }

    /** The header's buttons, in order: licence, language, settings. */
    fun headerButton(index: Int) = rule.onAllNodes(hasClickAction())[index]

    /**
     * Finds the button by its English label, so this works only while the language is English.
     */
    fun connect() = rule.onNodeWithText("Connect").performClick()

    /** Home, then Connect with VPN consent already held; gives the service's start. */
    fun connectWithConsentHeld(): Intent {
        // A null prepare result means consent is already held, so no consent activity is started.
        ShadowVpnService.setPrepareResult(null)
        launchHome()
        connect()
        waitForText("Connected to 🇺🇸")
        return awaitServices(1).single()
    }

    /** The services started since the last call, oldest first. */
    fun startedServices(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    /** Waits until count services have been started, and gives them. */
    fun awaitServices(count: Int): List<Intent> {
        val started = mutableListOf<Intent>()
        // Earlier batches are kept across polls, since each startedServices call consumes what it
        // returns.
        await { started += startedServices(); started.size >= count }
        return started
    }

    companion object {
        const val CONNECT = "com.galvelia.app.ACTION_CONNECT"
        const val DISCONNECT = "com.galvelia.app.ACTION_DISCONNECT"
        const val INVALID_LICENSE = "License expired or invalid. Switching to free mode."
    }
}
