package app.camerascanner

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.assertHasNoClickAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import app.camerascanner.ui.MainActivity
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Port scan, ping and the address map, reached through the drawer, against loopback. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ToolsTest {
    /**
     * This block sits above the rule, so it runs before the rule is built; TestNet.offline must
     * run before the activity starts.
     */
    init { TestNet.offline(); TestNet.loopbackWifi() }
    /**
     * Stays null in tests that start no camera, and then stop() does nothing.
     */
    private var cam: Process? = null

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() { cam?.destroy() }

    private fun count(text: String, sub: Boolean = false) = rule.onAllNodesWithText(text, substring = sub).fetchSemanticsNodes().size
    /**
     * Always matches by substring and polls for up to ms; waitUntil throws if the text never
     * appears.
     */
    private fun wait(text: String, ms: Long = 15_000) = rule.waitUntil(ms) { count(text, true) > 0 }

    /**
     * Opens the drawer from its Menu button, taps a row and optionally a tool on the next screen.
     * It then waits for idle so later lookups see the new screen.
     */
    private fun open(row: String, tool: String? = null) {
        rule.onNodeWithContentDescription("Menu").performClick()
        rule.onNodeWithText(row).performClick()
        tool?.let { rule.onNodeWithText(it).performClick() }
        rule.waitForIdle()
    }

    /**
     * performTextReplacement replaces the whole field, so input from an earlier call does not stay
     * behind.
     */
    private fun portScan(host: String, ports: String) {
        rule.onNodeWithText("Device address").performTextReplacement(host)
        rule.onNodeWithText("Ports").performTextReplacement(ports)
        rule.onNodeWithText("Scan").performClick()
        rule.waitForIdle()
    }

    /** The camera's open ports and the closed ones are listed. */
    @Test fun portScanListsOpenAndClosed() {
        cam = TestNet.camera("127.0.0.31", "Cam", "--ports", "8000")
        open("Network tools", "Port scan")
        // The range 8000-8001 expands to two ports, giving four in all. The assertions below
        // expect 80, 554 and 8000 open and 8001 closed.
        portScan("127.0.0.31", "80,554,8000-8001")
        wait("Checked 4/4 · open 3")
        rule.onAllNodesWithText("Open").assertCountEquals(3)
        rule.onAllNodesWithText("Closed").assertCountEquals(1)
        // The expected text wraps the port in Unicode left-to-right isolate and pop marks, so the
        // node's text must contain them exactly.
        rule.onNodeWithText("\u20668001\u2069").assertExists()
    }

    /** Address and port-list rules: bad input shows the field's error and scans nothing; spaces and repeats are accepted. */
    @Test fun portScanValidatesFields() {
        open("Network tools", "Port scan")
        // Cases are empty, an octet above 255, a leading zero, three parts and a leading hyphen.
        // Each must show the error and keep the placeholder, meaning no scan started.
        for (bad in listOf("", "999.1.1.1", "127.0.0.01", "1.2.3", "-cam")) {
            portScan(bad, "80")
            rule.onNodeWithText("Enter a valid IP or host name").assertExists()
            rule.onNodeWithText("Results will appear here port by port.").assertExists()
        }
        // Cases are zero, above 65535, a reversed range, an open range, a non-number and an empty
        // list.
        for (bad in listOf("0", "70000", "90-80", "80-", "a,80", ",")) {
            portScan("127.0.0.1", bad)
            rule.onNodeWithText("Ports 1-65535, comma separated, or ranges like 1-1024").assertExists()
            rule.onNodeWithText("Results will appear here port by port.").assertExists()
        }
        portScan("localhost", " 9, 9 ,10-11")
        // Checked 3/3 shows that the spaces were trimmed and the repeated 9 was counted once,
        // leaving 9, 10 and 11.
        wait("Checked 3/3 · open 0")
        rule.onNodeWithText("Enter a valid IP or host name").assertDoesNotExist()
    }

    /** Pinging loopback shows replies, a continuous ping stops on Stop; an empty field cannot start one. */
    @Test fun pingLoopback() {
        open("Network tools", "Ping")
        rule.onNodeWithText("Device address").performTextReplacement("")
        rule.onNodeWithText("Start ping").assertIsNotEnabled()
        rule.onNodeWithText("Results will appear here line by line.").assertExists()
        rule.onNodeWithText("Device address").performTextReplacement("127.0.0.1")
        rule.onNodeWithText("Start ping").performClick()
        wait("Reply · ", 20_000)
        // A plain ping must print exactly four reply lines before the test switches to continuous
        // mode.
        rule.waitUntil(5_000) { count("bytes from 127.0.0.1", true) == 4 }
        rule.onNodeWithText("Continuous").performClick()
        rule.onNodeWithText("Start ping").performClick()
        rule.waitUntil(10_000) { count("bytes from 127.0.0.1", true) >= 2 }
        rule.onNodeWithText("Stop").performClick()
        // Start ping coming back shows that the continuous run has ended.
        wait("Start ping")
        rule.onNodeWithText("Reply · ", substring = true).assertExists()
        // An address on a link with no such host: ping prints unreachable lines, which are no reply.
        val ip = { args: String -> ProcessBuilder(listOf("ip") + args.split(" ")).start().waitFor() }
        ip("link add cs0 type veth peer name cs1"); ip("link set cs1 up"); ip("link set cs0 up"); ip("addr add 10.77.0.1/24 dev cs0")
        try {
            // Switches back from Continuous to a fixed count, so the run ends on its own.
            rule.onNodeWithText("4 tries").performClick()
            rule.onNodeWithText("Device address").performTextReplacement("10.77.0.9")
            rule.onNodeWithText("Start ping").performClick()
            wait("No reply", 30_000)
            assert(count("Unreachable", true) > 0)
        } finally { ip("link del cs0") }
    }

    /** After a scan the map marks the camera's address used, others free, and opens its details. */
    @Test fun ipMapAfterScan() {
        cam = TestNet.camera("127.0.0.31", "Cam", "--ports", "8000")
        rule.onNodeWithText("Scan network").performClick()
        wait("View scan results", 90_000)
        open("Address map")
        wait("The subnet listed")
        rule.onNodeWithText("127.0.0.10/24").assertExists()
        // These are exact-text counts, so longer texts that contain these digits are not included.
        rule.onAllNodesWithText("1").assertCountEquals(2)
        rule.onAllNodesWithText("253").assertCountEquals(2)
        // The grid can reach past the 891dp screen, so each cell is scrolled into view first; an
        // address with no device has no click action.
        rule.onNodeWithText("32").performScrollTo().assertHasNoClickAction()
        rule.onNodeWithText("31").performScrollTo().assertHasClickAction().performClick()
        wait("Device details")
        rule.onNodeWithText("127.0.0.31").assertExists()
        // The number must appear wrapped in isolate marks on the details screen.
        rule.onNodeWithText("\u20663\u2069").assertExists()
    }
}
