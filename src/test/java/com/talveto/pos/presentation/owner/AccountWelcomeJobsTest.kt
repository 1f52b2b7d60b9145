/*
 * Signs up and signs in on the welcome screen against OwnerServiceStub, then reads the service's
 * account and device maps to check what the app sent. Property initialisers and init run in
 * declaration order. So before the rule builds the activity, the service is started, the default
 * HTTPS socket factory comes from its trustingContext, and the shadow ConnectivityManager loses
 * all its networks; @After stops the service. openForm points the app at the service's origin and
 * waits for its check to end before any typing.
 */
package com.talveto.pos.presentation.owner

import android.net.ConnectivityManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.talveto.pos.presentation.MainActivity
import com.talveto.pos.stubs.OwnerServiceStub
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The first-run account job, typed into the welcome screen against the stand-in service. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class AccountWelcomeJobsTest {
    private val stub = OwnerServiceStub().start()

    init {
        HttpsURLConnection.setDefaultSSLSocketFactory(stub.trustingContext().socketFactory)
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ConnectivityManager::class.java)).clearAllNetworks()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = stub.stop()

    /**
     * Waits up to 15 seconds; fetching all matches returns an empty list instead of failing.
     */
    private fun waitFor(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) { waitFor(text); rule.onNodeWithText(text).performScrollTo().performClick() }
    /**
     * Requiring hasSetTextAction matches the editable field with that label, not other nodes that
     * show the same text.
     */
    private fun type(label: String, value: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(value)

    private fun openForm() {
        waitFor("Account service address")
        type("Account service address", stub.origin)
        waitFor("Sign in")
        // Also waits for the checking message to clear, so typing starts only after the service
        // check.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Checking the account service…").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun creatingTheAccountOnTheWelcomeScreenLinksThisTablet() {
        openForm()
        click("Create a business account")
        type("Business name", "Alice Ices")
        type("Username", "alice")
        type("Password", "secret123")
        type("Confirm password", "secret123")
        click("Create account")
        // Polls until the service holds a device record, which appears only once the tablet is
        // linked.
        rule.waitUntil(15_000) { stub.devices.isNotEmpty() }
        val account = stub.accounts.getValue("alice")
        assertEquals("Alice Ices", account.business)
        // The single device belongs to the owner of the created account.
        assertEquals(account.ownerId, stub.devices.values.single().ownerId)
    }

    @Test
    fun theServiceRefusalOfAWrongPasswordIsShown() {
        // The username exists before the form opens, so the refusal below comes from the password
        // check.
        stub.accounts["bob"] = OwnerServiceStub.Account("owner-bob", "bob", "salt", "not-a-hash", "Bob Bakes", null)
        openForm()
        type("Username", "bob")
        type("Password", "wrong-password")
        click("Sign in")
        waitFor("Wrong username or password.")
        // A refused sign-in links no device.
        assertTrue(stub.devices.isEmpty())
    }
}
