package app.camerascanner

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import app.camerascanner.ui.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command, not a test of its own: `mvn -o test -Dtest=StartApp -Droute=settings -Dlang=en`
 * opens MainActivity under Robolectric, goes to the route through the drawer and saves target/screen-<route>.png.
 * The Wi-Fi is 127.0.0.10/24 (gateway 127.0.0.1); with -Dscan=true it scans that subnet and shows the results page.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    private val route = System.getProperty("route") ?: "scan"
    private val en = System.getProperty("lang", "ar") == "en"

    init {
        // The update gate asks the address given as -Dgate.url (the stand-in in stubs/gate), else a closed local port.
        if (System.getProperty("gate.url") == null) System.setProperty("gate.url", "http://127.0.0.1:9/gate")
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("camera_scanner_settings", Context.MODE_PRIVATE)
            .edit().putString("language", if (en) "en" else "ar").commit()
        TestNet.loopbackWifi()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitForIdle()
        val rows = mapOf(
            "ports" to listOf("أدوات الشبكة" to "Network tools", "فحص البورتات" to "Port scan"),
            "ping" to listOf("أدوات الشبكة" to "Network tools", "بينج" to "Ping"),
            "ipmap" to listOf("خريطة العناوين" to "Address map"),
            "projects" to listOf("المشاريع" to "Projects"),
            "settings" to listOf("الإعدادات" to "Settings"),
        )[route].orEmpty()
        if (rows.isNotEmpty()) rule.onAllNodesWithContentDescription(MENU, substring = true)[0].performClick()
        for ((ar, e) in rows) { rule.onNodeWithText(if (en) e else ar).performClick(); rule.waitForIdle() }
        if (System.getProperty("scan") == "true") {
            rule.onNodeWithText(if (en) "Scan network" else "امسح الشبكة").performClick()
            val results = if (en) "View scan results" else "عرض نتيجة الفحص"
            rule.waitUntil(120_000) { rule.onAllNodesWithText(results).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText(results).performClick()
        }
        Thread.sleep(500); rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen-$route.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private companion object { const val MENU = "Menu" }
}
