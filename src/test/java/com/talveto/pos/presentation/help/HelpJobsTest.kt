package com.talveto.pos.presentation.help

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.talveto.pos.presentation.AppDriver
import com.talveto.pos.presentation.MainActivity
import com.talveto.pos.stubs.UpdateServiceStub
import javax.net.ssl.HttpsURLConnection
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Help, tour and app-update jobs, from the till. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class HelpJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = AppDriver(rule)

    @Test
    fun theGuidesStepThroughATopicAndLinkToTheTourAndPlans() {
        app.toTill()
        app.fromTill("Help from Stalli")
        app.click("Connect devices")
        app.waitFor("Step 1 of 4")
        app.click("Next")
        app.waitFor("On the sales tablet open Settings, Devices and tap Connect kitchen to show the pairing QR.")
        repeat(2) { app.click("Next") }
        // From step 4, a topic of three steps opens at its first.
        app.click("Sell")
        app.waitFor("Step 1 of 3")
        app.click("Tour")
        app.waitFor("Make it yours.")
        repeat(3) { app.click("Next") }
        app.click("Let’s get started")
        app.click("Plans")
        app.waitFor("Stally Free")
    }

    @Test
    fun anUpdateIsFoundDownloadedCheckedAndRefusedByThePackageCheck() {
        val stub = UpdateServiceStub().start()
        val factory = HttpsURLConnection.getDefaultSSLSocketFactory()
        try {
            // The device's proxy setting points the update hosts at the stand-in, whose certificate it trusts.
            HttpsURLConnection.setDefaultSSLSocketFactory(stub.trustingContext().socketFactory)
            System.setProperty("https.proxyHost", "127.0.0.1")
            System.setProperty("https.proxyPort", stub.port.toString())
            app.toTill()
            app.fromTill("Help from Stalli")
            app.click("See update notes")
            app.waitFor("A new Stally update is available.")
            app.waitFor("Version 1.9.9 (30)")
            app.click("Download update")
            // Size and SHA-256 pass; the package and signer check against the installed app refuses it here.
            app.waitFor("Could not download the update. Update", part = true)
            assertTrue(app.shown("does not match", part = true))
        } finally {
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
            HttpsURLConnection.setDefaultSSLSocketFactory(factory)
            stub.stop()
        }
    }
}
