/*
 * Scans two camera processes on loopback, then works the results page and the device detail dialog
 * through MainActivity. results() starts the processes, keeps them for destruction after the test,
 * and opens the results page once the scan ends. Rows are matched by IP plus RTSP working. click
 * waits for idle after every tap so the next lookup sees the updated screen.
 */
package app.camerascanner

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import app.camerascanner.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The results page and the device detail dialog after a scan of two stand-in cameras. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ResultsTest {
    init { TestNet.offline(); TestNet.loopbackWifi() }
    private val cams = mutableListOf<Process>()

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() = cams.forEach { it.destroy() }

    private fun results() {
        cams += TestNet.camera("127.0.0.21", "Front Door", "--ports", "8000")
        cams += TestNet.camera("127.0.0.22", "Garage")
        rule.scan()
        rule.onNodeWithText("View scan results").performClick()
        rule.waitForIdle()
    }

    /**
     * hasText(ip, true) matches by substring, and requiring RTSP working picks the list row out
     * from other text that holds the IP.
     */
    private fun row(ip: String) = rule.onNode(hasText(ip, true) and hasText("RTSP working"))
    private fun click(text: String) = rule.onNodeWithText(text).performClick().also { rule.waitForIdle() }

    /** Both devices listed, filters narrow them (an NVR tag moves one), Scan again restarts. */
    @Test fun resultsPageFilters() {
        results()
        row("127.0.0.21").assertExists(); row("127.0.0.22").assertExists()
        // Filter chips show their count inside directional isolate marks after two spaces, and NVR
        // starts empty.
        click("NVR  \u20660\u2069")
        rule.onNodeWithText("No devices in this filter.").assertExists()
        click("All  \u20662\u2069")
        row("127.0.0.22").performClick(); rule.waitForIdle()
        click("NVR"); click("Close")
        click("Cameras  \u20661\u2069")
        row("127.0.0.21").assertExists(); row("127.0.0.22").assertDoesNotExist()
        click("NVR  \u20661\u2069")
        row("127.0.0.22").assertExists(); row("127.0.0.21").assertDoesNotExist()
        click("Scan again")
        rule.onNodeWithText("Scan again").assertDoesNotExist()
        // Scan again leaves the results and starts a scan of 254 hosts, the usable addresses of
        // the /24 Wi-Fi subnet.
        rule.waitUntil(10_000) { rule.has("Scanning…") && rule.has("of \u2066254\u2069") }
    }

    /** Details, saved tag and name, port grid, clipboard, browser intent, the in-app web view with its login prompt; tapping the set tag again clears it. */
    @Config(qualifiers = "w320dp-h891dp")
    @Test fun deviceDetail() {
        results()
        val open = { row("127.0.0.21").performClick(); rule.waitForIdle() }
        open()
        rule.onNodeWithText("Device details").assertExists()
        rule.onNodeWithText("127.0.0.21").assertExists()
        rule.onNodeWithText("\u20663\u2069").assertExists()
        rule.onNodeWithText("View open ports (3)").assertExists()
        rule.onNodeWithText("RTSP check").assertExists()
        click("Camera")
        // The name typed here must show on the row after Close and in the field when the dialog is
        // reopened.
        rule.onNode(hasSetTextAction()).performTextInput("Gate")
        click("Close")
        rule.onNode(hasText("127.0.0.21", true) and hasText("Gate")).assertExists()
        open()
        rule.onNode(hasSetTextAction() and hasText("Gate")).assertExists()
        click("Camera"); click("Close"); open()
        // Clicking the selected tag clears it, and the row falls back to the detected camera type.
        rule.onNode(hasText("Camera") and isSelected()).performClick()
        click("Close")
        rule.onNode(hasText("127.0.0.21", true) and hasText("كاميرا / NVR هيكفيجن")).assertExists()
        open()
        click("View open ports (3)")
        // The port grid is done once all 255 checks have run, and port 80 is then reported open.
        rule.waitUntil(20_000) { rule.has("Checked 255/255") }
        rule.onNodeWithText("Open ports: \u206680\u2069").assertExists()
        // The last Close node belongs to the port grid on top, so the detail dialog stays open.
        rule.onAllNodesWithText("Close").onLast().performClick(); rule.waitForIdle()
        rule.onNodeWithText("Port grid 127.0.0.21").assertDoesNotExist()
        rule.onNodeWithText("Copy IP").performScrollTo().performClick()
        val cm = TestNet.ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("127.0.0.21", cm.primaryClip!!.getItemAt(0).text)
        rule.onNodeWithText("Open in browser").performScrollTo().performClick()
        // The browser intent is started from the application, so the application's shadow holds
        // it.
        val i = shadowOf(TestNet.ctx as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "http://127.0.0.21", i.action to i.dataString)
        rule.onNodeWithText("Open in app").performScrollTo().performClick(); rule.waitForIdle()
        // Searches the dialog's view tree depth-first for the first WebView.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val web = find(ShadowDialog.getLatestDialog().window!!.decorView)!!
        assertEquals("http://127.0.0.21", shadowOf(web).lastLoadedUrl)
        rule.runOnUiThread { shadowOf(web).webViewClient.onReceivedHttpAuthRequest(web, object : HttpAuthHandler() {}, "127.0.0.21", "Cams") }
        rule.waitForIdle()
        rule.onNodeWithText("needs your login", substring = true).assertExists()
        rule.onNodeWithText("Username").assertExists()
    }
}
