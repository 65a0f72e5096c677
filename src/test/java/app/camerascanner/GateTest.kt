/*
 * Runs MainActivity against a loopback HTTP server that answers every /gate request with the same
 * JSON body, and the test sets the latest version in that body. GET and POST requests are counted
 * separately. Each test waits for the launch fetch to be stored, then restart clears checked_at
 * and recreates the activity so the next launch asks again. With version 1 installed, latest 2 is
 * a gap of 1, which meets warn_gap, and latest 4 is a gap of 3, which meets block_gap.
 */
package app.camerascanner

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.camerascanner.ui.MainActivity
import app.camerascanner.ui.UpdateGatePolicy
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The update gate against a small gate server on loopback (installed version code is 1). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class GateTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The test thread writes this and the server's handler thread reads it, hence volatile.
     */
    @Volatile private var latest = 1
    private val gets = AtomicInteger()
    private val reports = AtomicInteger()
    /**
     * Port 0 lets the system pick a free port, which init reads back to build the gate URL.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/gate") { ex ->
            if (ex.requestMethod == "POST") reports.incrementAndGet() else gets.incrementAndGet()
            val b = ("""{"ok":true,"enabled":true,"server_time_ms":${System.currentTimeMillis()},""" +
                """"apps":{"scanner":{"latest":$latest,"warn_gap":1,"block_gap":3,"apk_url":""}}}""").toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        start()
    }

    init {
        // This runs before the rule launches the activity, so the first launch already asks this
        // server and shows English text.
        System.setProperty("gate.url", "http://127.0.0.1:${server.address.port}/gate")
        ctx.getSharedPreferences("camera_scanner_settings", Context.MODE_PRIVATE).edit().putString("language", "en").commit()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stop() {
        server.stop(0)
        System.clearProperty("gate.url")
    }

    /**
     * Succeeds when the stored latest equals v and checked_at is above zero; restart resets
     * checked_at, so a nonzero value means a newer response was saved.
     */
    private fun fetched(v: Int) = rule.waitUntil(10_000) {
        UpdateGatePolicy.prefs(ctx).let { it.getInt("latest", -1) == v && it.getLong("checked_at", 0) > 0 }
    }

    private fun shown(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Serves [v] as latest, makes the 6-hour refresh due and starts the app again. */
    private fun restart(v: Int) {
        latest = v
        UpdateGatePolicy.prefs(ctx).edit().putLong("checked_at", 0).commit()
        rule.activityRule.scenario.recreate()
    }

    @Test fun upToDateOpensAndReportsInstallOnce() {
        fetched(1)
        restart(1)
        fetched(1)
        // Each launch makes one GET, yet only one POST arrives across both launches, which is the
        // single install report the test name refers to.
        rule.waitUntil(10_000) { gets.get() == 2 }
        rule.waitForIdle()
        assertEquals(1, reports.get())
        shown("Scan your network and see the devices on it")
        rule.onNodeWithText("A newer version is available").assertDoesNotExist()
        rule.onNodeWithText("Update required").assertDoesNotExist()
    }

    @Test fun noticeDismissedStaysAwayForThatVersion() {
        fetched(1)
        restart(2)
        shown("A newer version is available")
        rule.onNodeWithText("Later").performClick()
        rule.onNodeWithText("A newer version is available").assertDoesNotExist()
        // The same version 2 is served again, and once that fetch is stored the dismissed notice
        // must still be absent.
        restart(2)
        fetched(2)
        rule.waitForIdle()
        rule.onNodeWithText("A newer version is available").assertDoesNotExist()
    }

    @Test fun blockHoldsOnBackAndWhileServerIsDown() {
        fetched(1)
        restart(4)
        shown("Update required")
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertFalse(rule.activity.isFinishing)
        rule.onNodeWithText("Update required").assertExists()
        // With the server stopped and checked_at cleared, the refresh fails, and the block from
        // latest 4 must remain even though latest is now 1. The sleep gives the failing request
        // time to run, because fetched() could never succeed here.
        server.stop(0)
        restart(1)
        Thread.sleep(1000)
        rule.waitForIdle()
        rule.onNodeWithText("Update required").assertExists()
    }
}
