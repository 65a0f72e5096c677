/*
 * Robolectric UI tests launch MainActivity with native graphics on a fixed 411×891dp screen and
 * drive it through Compose test finders. Each test first calls start, which sets up the stored
 * language (or none), removes the connectivity service and launches the activity. The helpers tap
 * by text or content description and wait for idle after each tap, so the next lookup sees the new
 * screen. The assertions cover default language and layout direction, theme change read from a
 * rendered pixel, the intent for the app's details page, and navigation through the drawer and
 * tools.
 */
package app.camerascanner

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.camerascanner.ui.AppSettings
import app.camerascanner.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

/** Language and direction, Settings, About/Contact, the drawer and the tools dialog. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppTest {
    /**
     * This is the same application context AppSettings reads, so settings the UI writes can be
     * asserted directly.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The scenario is nullable so end() closes it only if start launched one.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * An empty compose rule is used because ActivityScenario, not the rule, launches the activity.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @After fun end() { scenario?.close() }

    /** Starts the app with [lang] stored (null: none); no connectivity service, so Address map starts no scan. */
    private fun start(lang: String?) {
        if (lang != null) TestNet.offline(lang) else System.setProperty("gate.url", "http://127.0.0.1:9/gate")
        // The service is removed before the launch so MainActivity lacks it from its first screen.
        Shadow.extract<ShadowContextImpl>(app.baseContext).removeSystemService(Context.CONNECTIVITY_SERVICE)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForIdle()
    }

    private fun tap(text: String) = rule.onNodeWithText(text).performClick().also { rule.waitForIdle() }
    private fun header(desc: String) = rule.onNodeWithContentDescription(desc).performClick().also { rule.waitForIdle() }
    private fun shown(text: String) = rule.onNodeWithText(text).assertIsDisplayed()
    /**
     * In a left-to-right layout the Menu button sits at the start edge, under 100dp from the left.
     * In a right-to-left layout it sits near the far side of the 411dp screen.
     */
    private fun menuOnLeft() = rule.onNodeWithContentDescription("Menu").getBoundsInRoot().left < 100.dp

    /**
     * onActivity blocks until its block has run on the main thread, so b already holds the
     * full-window capture when it is read.
     */
    private fun pixel(): Int {
        var b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        scenario!!.onActivity { val v = it.window.decorView
            b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { c -> v.draw(Canvas(c)) } }
        // The pixel is sampled at the horizontal centre, 40px above the bottom edge. Masking with
        // 0xFFFFFF drops alpha, so only the RGB colour is compared.
        return b.getPixel(b.width / 2, b.height - 40) and 0xFFFFFF
    }

    /** No stored language gives Arabic right-to-left; choosing English in Settings turns it left-to-right and keeps it. */
    @Test fun arabicByDefaultEnglishAfterSettings() {
        start(null)
        shown("امسح الشبكة")
        // Arabic is right-to-left, so Menu is expected away from the left edge.
        assertTrue(!menuOnLeft())
        header("Menu"); tap("الإعدادات"); tap("English")
        shown("Location permission")
        header("Back")
        shown("Scan network")
        assertTrue(menuOnLeft())
        // Recreating the activity checks that English was stored and not just applied to the
        // current screen.
        scenario!!.recreate(); rule.waitForIdle()
        shown("Scan network")
        assertEquals("en", AppSettings(app).language)
    }

    /** Settings switches the theme and language and opens this app's details page. */
    @Test fun settingsThemeLanguageAndPermissionPage() {
        start("en")
        header("Menu"); tap("Settings")
        shown("Not granted — the network name shows as unknown")
        val light = pixel()
        tap("Dark")
        // Dark must change the sampled pixel, and Light must bring back the exact pixel seen
        // before the switch.
        assertTrue(AppSettings(app).isDarkTheme && pixel() != light)
        tap("Light")
        assertTrue(!AppSettings(app).isDarkTheme && pixel() == light)
        tap("العربية"); shown("إذن الموقع"); tap("English"); shown("Location permission")
        // This drains activities started earlier, so the next read returns only the intent from
        // the tap below.
        while (shadowOf(app).nextStartedActivity != null) Unit
        tap("Open app settings")
        val i: Intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.action)
        assertEquals("package:${app.packageName}", i.dataString)
    }

    /** About and Contact open from Settings and show their text. */
    @Test fun aboutAndContactShowTheirText() {
        start("en")
        header("Menu"); tap("Settings")
        tap("About")
        shown("Camera Scanner"); rule.onNodeWithText("1. Network scanner").assertExists()
        header("Back"); tap("Contact us")
        shown("Developer: Samer Haddad"); shown("00201000000000"); shown("@sample_dev")
        // With no dialer to take ACTION_DIAL, tapping Call does nothing and the screen stays.
        shadowOf(app).checkActivities(true)
        tap("Call"); shown("00201000000000")
        // The "←" button on Contact returns to Settings.
        tap("←"); shown("Location permission")
    }

    /** Each drawer row and tool opens its screen; Scanner's and Projects' headers open the drawer, the others go back. */
    @Test fun drawerRowsToolsAndHeaders() {
        start("en")
        // The drawer is located by a text that appears only inside it.
        val drawer = rule.onNodeWithText("Fanni")
        drawer.assertIsNotDisplayed()
        header("Menu"); drawer.assertIsDisplayed()
        tap("Address map"); drawer.assertIsNotDisplayed(); shown("See which addresses are free and pick one for a new camera")
        header("Back"); header("Menu"); tap("Projects"); shown("Add project")
        header("Back"); drawer.assertIsDisplayed()
        tap("Settings"); shown("Location permission")
        header("Back"); shown("Add project"); header("Back")
        tap("Network tools"); shown("Port scan"); shown("Ping"); tap("Close")
        // Checking that "Close" no longer exists shows the dialog was removed from the
        // composition, not only hidden.
        rule.onNodeWithText("Close").assertDoesNotExist()
        tap("Network tools"); tap("Port scan"); shown("See which ports a device has open")
        header("Back"); header("Back"); tap("Network tools"); tap("Ping"); shown("Check that a device answers on the network")
        header("Back"); header("Back"); tap("Scanner"); shown("Scan your network and see the devices on it")
        drawer.assertIsNotDisplayed()
    }

    /** A stored language other than "en" still gives the Arabic right-to-left app. */
    @Test fun unknownLanguageFallsBackToArabic() {
        // An unknown stored code such as "fr" is expected to fall back to the same Arabic
        // right-to-left layout as no stored language.
        start("fr")
        shown("امسح الشبكة")
        assertTrue(!menuOnLeft())
    }
}
