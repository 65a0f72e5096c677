/*
 * Builds three Compose screens: settings, about and contact. Each takes the current language code
 * and a NavController, and its back control calls popBackStack. Text comes either from the
 * AppStrings set looked up by lang or from inline if/else pairs, where "en" picks English and any
 * other code picks Arabic. Theme and language are not held here: they are passed in, and changes
 * go out through callbacks, so the caller must recompose with new values for the selected buttons
 * to move. Links to system settings, the dialer and chat services leave the app through Intents.
 */
package app.camerascanner.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import androidx.navigation.NavController

/**
 * Stateless settings page. lang and dark are only read for display, and each button reports the
 * user's choice through onThemeChange or onLanguageChange without changing anything itself.
 */
@Composable
fun SettingsScreen(
    lang: String,
    dark: Boolean,
    onThemeChange: (Boolean) -> Unit,
    onLanguageChange: (String) -> Unit,
    navController: NavController
) {
    val s = AppStrings.of(lang)
    Column(modifier = Modifier.fillMaxSize()) {
        AppHeader(
            title = s.settings,
            subtitle = if (lang == "en") "Appearance, language and location permission" else "المظهر واللغة وإذن الموقع",
            onBack = { navController.popBackStack() },
            backIcon = "‹"
        )
        Column(modifier = Modifier.padding(16.dp)) {
            // Only the exact code "en" gives English here. Any other value, including an unknown
            // code, falls to the Arabic text.
            Text(text = if (lang == "en") "Location permission" else "إذن الموقع", style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(8.dp))
            // The context is read during composition and captured by the settings button's lambda
            // below.
            val context = LocalContext.current
            // Checked against the fine-location permission whenever the lifecycle state changes,
            // so a return from system settings checks again. The screen only reports the result
            // and never requests the permission, sending the user to system settings instead.
            val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
            val granted = remember(lifecycleState) { ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED }
            // The colour follows the same flag: appOkFg when granted, appMuted otherwise.
            Text(
                text = if (granted)
                    if (lang == "en") "Granted — the network name (SSID) will show"
                    else "مفعّل — اسم الشبكة (SSID) هيظهر"
                else
                    if (lang == "en") "Not granted — the network name shows as unknown"
                    else "مش مفعّل — اسم الشبكة هيطلع غير معروف",
                color = if (granted) appOkFg else appMuted
            )
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedButton(onClick = { openAppSettings(context) }) {
                Text(if (lang == "en") "Open app settings" else "افتح إعدادات التطبيق")
            }
            Spacer(modifier = Modifier.height(24.dp))
            Text(text = s.theme, style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(8.dp))
            // Exactly one theme button is filled. With dark false, Light is a filled Button and
            // Dark is outlined, and the reverse when dark is true. Tapping the filled one still
            // calls onThemeChange with the value already in use.
            Row(verticalAlignment = Alignment.Top) {
                if (!dark) {
                    Button(onClick = { onThemeChange(false) }, modifier = Modifier.padding(end = 8.dp)) { Text(s.light) }
                } else {
                    OutlinedButton(onClick = { onThemeChange(false) }, modifier = Modifier.padding(end = 8.dp)) { Text(s.light) }
                }
                if (dark) {
                    Button(onClick = { onThemeChange(true) }) { Text(s.dark) }
                } else {
                    OutlinedButton(onClick = { onThemeChange(true) }) { Text(s.dark) }
                }
            }
            Spacer(modifier = Modifier.height(24.dp))
            Text(text = s.language, style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(8.dp))
            // Language buttons compare lang exactly. "ar" fills Arabic and "en" fills English. Any
            // other code, e.g. "fr", leaves both outlined while the inline labels above show
            // Arabic.
            Row(verticalAlignment = Alignment.Top) {
                if (lang == "ar") {
                    Button(onClick = { onLanguageChange("ar") }, modifier = Modifier.padding(end = 8.dp)) { Text(s.arabic) }
                } else {
                    OutlinedButton(onClick = { onLanguageChange("ar") }, modifier = Modifier.padding(end = 8.dp)) { Text(s.arabic) }
                }
                if (lang == "en") {
                    Button(onClick = { onLanguageChange("en") }) { Text(s.english) }
                } else {
                    OutlinedButton(onClick = { onLanguageChange("en") }) { Text(s.english) }
                }
            }
            TextButton(onClick = { navController.navigate("about") }) { Text(s.about) }
            TextButton(onClick = { navController.navigate("contact") }) { Text(s.contact) }
        }
    }
}

// Failures to open the system settings screen are ignored.
private fun openAppSettings(context: Context) {
    // runCatching swallows any exception from startActivity, such as ActivityNotFoundException
    // when nothing handles the intent, so the tap does nothing instead of crashing.
    runCatching {
        // The package: URI names this app's own package, so the system opens this app's details
        // page, where its permissions can be changed.
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
        )
    }
}

/**
 * Static help page. The whole text block is chosen once by isEn, so the English and Arabic
 * branches must be edited together to stay in step.
 */
@Composable
fun AboutScreen(lang: String, navController: NavController) {
    val s = AppStrings.of(lang)
    val isEn = lang == "en"
    Column(modifier = Modifier.fillMaxSize()) {
        AppHeader(
            title = s.about,
            onBack = { navController.popBackStack() },
            backIcon = "‹"
        )
        // verticalScroll comes before padding, so the padding sits inside the scrolled content and
        // moves with it. The long text needs scrolling on small screens.
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text(text = s.appName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Spacer(modifier = Modifier.height(12.dp))
            if (isEn) {
                Text(text = "Scan Pro is a field tool for CCTV and network technicians. It combines two tools in one app: a network scanner that finds cameras and devices on site, and a coverage planner that helps you place cameras correctly on the site plan.")
                Spacer(modifier = Modifier.height(12.dp))
                // Each section is a titled card. Bullets, numbering and line breaks are written
                // into the body string itself.
                AboutSection(
                    title = "1. Network scanner",
                    body = "• Scans the connected network (Wi-Fi or Ethernet cable into the site switch) and lists every device with its IP, MAC address, vendor and open ports.\n• Identifies Hikvision and Dahua cameras/NVRs, other RTSP cameras, the router, access points, computers and printers.\n• Tests RTSP without playing video, and shows each device's web login page — open it in your browser or inside the app.\n• You can also scan a custom IP range, e.g. 192.168.100.1-255."
                )
                AboutSection(
                    title = "2. Coverage planner",
                    body = "• Create a project for each site, import the site plan image and calibrate its scale with a reference line.\n• Add cameras to the plan, drag them into place, and pick the lens (2.8 / 4 / 6 / 8 / 12 mm) — the app draws each camera's field of view and calculates the coverage percentage.\n• Blind spots are drawn in red so you can see what no camera covers.\n• Link a planned camera to a device found by the scanner to confirm it is actually on the network.\n• Export a PNG/PDF sheet for the client: the plan, one line with the camera count, coverage and blind area, the shopping list by lens, and a contact line."
                )
                AboutSection(
                    title = "How to use it",
                    body = "1. Connect the phone to the site network (Wi-Fi or Ethernet).\n2. Open the Scanner tab and tap “Scan network”.\n3. Open a camera's web page from its card to log in and configure it.\n4. Create a project, add the cameras to the plan, and check the coverage.\n5. Export the report and send it to the client."
                )
            } else {
                Text(text = "سكانر الكاميرات أداة ميدانية لفنيي الكاميرات والشبكات. بيجمع أداتين في تطبيق واحد: سكانر شبكة بيلاقي الكاميرات والأجهزة في الموقع، ومخطّط تغطية بيساعدك توزّع الكاميرات صح على مخطط المكان.")
                Spacer(modifier = Modifier.height(12.dp))
                AboutSection(
                    title = "1. سكانر الشبكة",
                    body = "• بيمسح الشبكة المتوصل بيها (واي فاي أو كابل إيثرنت في سويتش الموقع) وبيطلع كل جهاز بالـ IP والـ MAC والشركة والبورتات المفتوحة.\n• بيتعرّف على كاميرات وNVR هيكفيجن وداهوا، وأي كاميرا RTSP، والراوتر والأكسس بوينت والكمبيوتر والطابعة.\n• بيختبر RTSP من غير ما يشغّل فيديو، وبيجيب صفحة دخول كل جهاز — افتحها في المتصفح أو جوه التطبيق.\n• تقدر كمان تمسح نطاق IP مخصص، زي 192.168.100.1-255."
                )
                AboutSection(
                    title = "2. مخطّط التغطية",
                    body = "• اعمل مشروع لكل موقع، واستورد صورة المخطط وظبط مقياسها بخط مرجعي.\n• ضيف الكاميرات على المخطط واسحبها لمكانها، واختار العدسة (2.8 / 4 / 6 / 8 / 12مم) — التطبيق بيرسم زاوية رؤية كل كاميرا وبيحسب نسبة التغطية.\n• النقط العميا بتتترسم بالأحمر عشان تشوف الأماكن اللي مفيش كاميرا شايفاها.\n• اربط الكاميرا المخططة بجهاز حقيقي من السكانر عشان تتأكد إنها ظاهرة على الشبكة فعلًا.\n• صدّر ورقة صورة أو PDF للعميل: المخطط، وسطر فيه عدد الكاميرات ونسبة التغطية والمساحة المكشوفة، وقائمة التسوق لكل عدسة، وسطر تواصل."
                )
                AboutSection(
                    title = "إزاي تستخدمه",
                    body = "1. وصّل التليفون بشبكة الموقع (واي فاي أو إيثرنت).\n2. افتح تبويب السكانر ودوس «امسح الشبكة».\n3. افتح صفحة دخول الكاميرا من الكارت بتاعها عشان تسجّل دخول وتظبطها.\n4. اعمل مشروع، وضيف الكاميرات على المخطط، وشوف نسبة التغطية.\n5. صدّر التقرير وابعته للعميل."
                )
            }
        }
    }
}

/**
 * Card with a bold title above the body. The body is shown as one Text, so its layout depends
 * entirely on the \n breaks the caller puts in the string.
 */
@Composable
private fun AboutSection(title: String, body: String) {
    Card(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text(text = title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(6.dp))
            Text(text = body, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * TopAppBar is marked experimental in Material3, hence the opt-in. Unlike the other two screens,
 * this one does not use AppHeader for its top bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactScreen(lang: String, navController: NavController) {
    val s = AppStrings.of(lang)
    val context = LocalContext.current
    val isEn = lang == "en"
    Column(modifier = Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(text = s.contact) },
            navigationIcon = {
                TextButton(onClick = { navController.popBackStack() }) { Text("←") }
            }
        )
        Column(modifier = Modifier.padding(16.dp)) {
            Text(text = if (isEn) "Developer: Samer Haddad" else "المطوّر: سامر الحداد", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(16.dp))
            Card(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text(text = if (isEn) "Phone call / WhatsApp" else "مكالمة هاتفية / واتساب", style = MaterialTheme.typography.titleMedium)
                    // The displayed number is a plain string kept separately from the tel: and
                    // chat URIs below, so a change must be made in all three places.
                    Text("00201000000000")
                    Spacer(modifier = Modifier.height(8.dp))
                    Row {
                        // ACTION_DIAL only opens the dialer with the number filled in. It needs no
                        // call permission, because the user still presses call there. As in
                        // openAppSettings, runCatching makes a tap on a device with no dialer do
                        // nothing instead of crashing.
                        Button(onClick = {
                            runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:00201000000000"))) }
                        }, modifier = Modifier.padding(end = 8.dp)) {
                            Text(if (isEn) "Call" else "اتصال")
                        }
                        // ACTION_VIEW on an https link goes to whatever app or browser handles it.
                        // The chat link uses the number without the leading international zeros
                        // that the tel: URI keeps.
                        OutlinedButton(onClick = {
                            runCatching {
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/201000000000"))
                                )
                            }
                        }) { Text(if (isEn) "Message" else "رسالة") }
                    }
                }
            }
            Card(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text("Telegram", style = MaterialTheme.typography.titleMedium)
                    // The shown handle and the link in the button below are separate strings and
                    // must match.
                    Text("@sample_dev")
                    Spacer(modifier = Modifier.height(8.dp))
                    // Same ACTION_VIEW pattern as the chat link, wrapped in runCatching like it.
                    Button(onClick = {
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/sample_dev"))) }
                    }) { Text(if (isEn) "Open Telegram" else "تليجرام") }
                }
            }
        }
    }
}
