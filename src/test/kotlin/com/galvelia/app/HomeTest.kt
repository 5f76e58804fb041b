/*
 * Checks what the home screen shows from the vendor API: the served locations, a failed request's
 * toast, the licence toast and dialog, and a language choice that survives a restart.
 */
package com.galvelia.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.galvelia.stub.VendorApiStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {
    @Test
    fun homeListsTheLocationsTheApiServes() {
        launchHome()
        listOf("United States", "Germany", "Netherlands", "Japan").forEach { rule.onNodeWithText(it).assertExists() }
        // With no licence key saved, the premium badge stays hidden and no toast is shown.
        rule.onNodeWithText("PREMIUM").assertDoesNotExist()
        assertNull(latestToast())
    }

    @Test
    fun failedLocationRequestIsShown() {
        VendorApiStub.available = false
        launch()
        // The failure's message follows the prefix, here the HTTP status line.
        waitForToast("Connection failed: HTTP 503 Service Unavailable")
    }

    @Test
    fun savedKeyThatIsNotPremiumBringsTheToast() {
        runBlocking { settings.saveLicenseKey("KEY-1") }
        launchHome()
        waitForToast(INVALID_LICENSE)
        rule.onNodeWithText("PREMIUM").assertDoesNotExist()
    }

    @Test
    fun licenseDialogOpensPricingCancelsAndSaves() {
        launchHome()
        headerButton(0).performClick()
        rule.onNodeWithText("Get License").performClick()
        // Get License opens the pricing page as another activity while the dialog stays open, so a
        // key can still be typed.
        assertEquals("https://vendor.example/pricing", shadowOf(app).nextStartedActivity.dataString)
        rule.onNode(hasSetTextAction()).performTextInput("KEY-2")
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Get License").assertDoesNotExist()
        // Cancel leaves the stored key unchanged and still empty.
        assertEquals("", runBlocking { settings.licenseKey.first() })

        headerButton(0).performClick()
        rule.onNode(hasSetTextAction()).performTextInput("KEY-2")
        rule.onNodeWithText("Save").performClick()
        // Only a fetch with a non-empty key reports the licence.
        waitForToast(INVALID_LICENSE)
        assertEquals("KEY-2", runBlocking { settings.licenseKey.first() })
    }

    @Test
    fun chosenLanguageShowsNowAndOnTheNextStart() {
        val first = launchHome()
        headerButton(1).performClick()
        rule.onNodeWithText("Deutsch").performClick()
        // Deutsch takes effect at once on the running screen.
        waitForText("Verbinden")
        first.close()
        // A fresh activity reads the stored language again.
        launch()
        waitForText("Verbinden")
    }
}
