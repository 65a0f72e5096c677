/*
 * The small UI kit the screens build themselves from: brand colours taken from Theme.kt's light
 * palette (the screens draw their cards white, so text colours stay dark in both themes), the
 * header, cards, buttons, labels and the short labels of the in-app browser.
 */
package app.camerascanner.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.camerascanner.model.Device
import app.camerascanner.scan.WifiNetworkInfo

/**
 * These colours are fixed values, not read from MaterialTheme, so anything drawn with them looks
 * the same in light and dark themes. In the code shown, appInk and appMuted colour dark and
 * secondary text on white cards, appBlue and appBlueDark form the header gradient and fill the
 * buttons, and the outlined button text uses appBlueDark.
 */
val appBg = Color(0xFFF4F7FE)
val appInk = Color(0xFF1A1C1E)
val appMuted = Color(0xFF64748B)
val appBlue = Color(0xFF2563EB)
val appBlueDark = Color(0xFF1D4ED8)
val appTint = Color(0xFFE8F0FE)
val appOkBg = Color(0xFFDCFCE7)
val appOkFg = Color(0xFF15803D)

/** Keeps numbers, IPs and ports left-to-right inside Arabic text (LRI ... PDI). */
fun ltr(s: String): String = "\u2066$s\u2069"
/**
 * The JvmName is needed because this extension and the top-level ltr(String) would both compile to
 * a static method taking one String in the same file class, and those JVM signatures would clash.
 */
@JvmName("ltrOf")
fun String.ltr(): String = ltr(this)

/** Blue header: the action button ("‹" back or "☰" menu), the title and an optional subtitle. */
@Composable
fun AppHeader(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    backIcon: String = "‹",
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The gradient runs from appBlueDark at the top to appBlue at the bottom. In right-to-left
    // layouts the row mirrors, so the action button moves to the right edge, which AppTest checks
    // through the Menu button's position.
    Row(
        Modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(appBlueDark, appBlue)))
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            // The description is picked from the glyph. Only "☰" reads as "Menu"; any other icon,
            // custom ones included, reads as "Back". The tests find the header button by these two
            // words.
            val desc = if (backIcon == "☰") "Menu" else "Back"
            IconButton(onClick = onBack, modifier = Modifier.semantics { contentDescription = desc }) {
                Text(backIcon, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            }
        }
        // weight(1f) gives the title column all the width the button and actions leave, which
        // pushes the actions to the end edge.
        Column(Modifier.weight(1f).padding(horizontal = 6.dp)) {
            Text(title, color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
            // A null subtitle adds no line at all, so a header without one stays one line shorter.
            subtitle?.let { Text(it, color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp) }
        }
        // The header is blue in both themes, so its actions (text buttons take the primary colour) show in white.
        MaterialTheme(colorScheme = MaterialTheme.colorScheme.copy(primary = Color.White)) {
            // Overriding LocalContentColor makes plain Text and icons inside actions default to
            // white. The theme copy above covers components that colour themselves from primary.
            CompositionLocalProvider(LocalContentColor provides Color.White) { actions() }
        }
    }
}

@Composable
fun AppCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes before fillMaxWidth. Padding a caller passes, as NoResultsCard
    // does, therefore insets the card, and the card fills the width that is left.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White, contentColor = appInk),
    ) {
        // The card is white in both themes, so fields inside it keep dark text.
        MaterialTheme(colorScheme = MaterialTheme.colorScheme.copy(onSurface = appInk, onSurfaceVariant = appMuted)) {
            Column(Modifier.padding(14.dp), content = content)
        }
    }
}

/** The Wi-Fi card on the Scanner screen: network name, this device's IP, the gateway, refresh. */
@Composable
fun AppCardContent(strings: AppStrings.L, wifiInfo: WifiNetworkInfo?, isArabic: Boolean, viewModel: ScanViewModel) {
    // This tests ip rather than wifiInfo. A non-null info without an IP, such as the all-null one
    // ScanViewModel.runSelfTest builds, still shows the not-connected text. A false result also
    // proves wifiInfo non-null, which lets the else branch read its fields directly.
    if (wifiInfo?.ip == null) {
        Text(
            if (isArabic) "مش متوصل بشبكة — اتوصل بالواي فاي وجرّب تاني." else "Not connected — join the Wi-Fi and try again.",
            color = appMuted, fontSize = 13.sp,
        )
    } else {
        // Arabic takes connectionLabel(). English checks the flags in order, so isWifi wins if
        // both flags are set, and with neither set the label is "Network".
        val kind = if (isArabic) wifiInfo.connectionLabel() else if (wifiInfo.isWifi) "Wi-Fi" else if (wifiInfo.isEthernet) "Ethernet" else "Network"
        Text("$kind: ${wifiInfo.ssid ?: "—"}", color = appInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text("${strings.ipAddress}: ${ltr("${wifiInfo.ip}/${wifiInfo.prefixLength}")}", color = appMuted, fontSize = 13.sp)
        // A null gateway shows a dash, and the dash is wrapped the same way as an address.
        Text("${if (isArabic) "الراوتر" else "Gateway"}: ${ltr(wifiInfo.gateway ?: "—")}", color = appMuted, fontSize = 13.sp)
    }
    Spacer(Modifier.height(8.dp))
    // refreshWifi writes viewModel.wifiInfo, a Compose state. A caller that passes that state in
    // as wifiInfo recomposes this card with the new values. If the lookup fails, the value turns
    // null and the not-connected text appears.
    SecondaryButton(if (isArabic) "حدّث بيانات الشبكة" else "Refresh network info", onClick = { viewModel.refreshWifi() })
}

@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // Both buttons share this shape and full width. The primary one is filled appBlue with white
    // bold text.
    Button(
        onClick = onClick, enabled = enabled, modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = appBlue, contentColor = Color.White),
    ) { Text(text, fontWeight = FontWeight.Bold) }
}

@Composable
fun SecondaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // The explicit white container keeps the outlined button light on a dark theme, matching the
    // white cards it sits on.
    OutlinedButton(
        onClick = onClick, enabled = enabled, modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.White, contentColor = appBlueDark),
    ) { Text(text, fontWeight = FontWeight.Bold) }
}

/**
 * No colour is set, so the label takes the content colour where it is placed: appInk inside an
 * AppCard.
 */
@Composable
fun FieldLabel(text: String) = Text(text, fontSize = 12.sp)

@Composable
fun SectionTitle(text: String) = Text(text, color = appInk, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)

@Composable
fun EmptyState(icon: String, title: String, hint: String) {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(icon, fontSize = 40.sp)
        Spacer(Modifier.height(8.dp))
        Text(title, color = appInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(hint, color = appMuted, fontSize = 12.sp)
    }
}

@Composable
fun Pill(text: String, bg: Color, fg: Color) {
    // The padding before background is an outer margin between pills, and the padding after it is
    // inner space. RoundedCornerShape(50) means 50 percent corners, giving a capsule at any text
    // length.
    Box(Modifier.padding(end = 4.dp, top = 4.dp).background(bg, RoundedCornerShape(50)).padding(horizontal = 8.dp, vertical = 2.dp)) {
        Text(text, color = fg, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun LabeledDivider(label: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = appMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        // After the label and its 8dp gap, the divider's weight stretches it across the rest of
        // the row.
        HorizontalDivider(Modifier.weight(1f), color = Color(0xFFE3EBF9))
    }
}

/** Chips for the preset tags; the selected one is highlighted. */
@Composable
fun LabelSelector(selected: String?, lang: String, onSelect: (String) -> Unit) {
    Column {
        // chunked(4) splits the presets into rows of up to four. For example, ten presets give
        // rows of 4, 4 and 2; the short last row is not padded out.
        DeviceTags.presets.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The chip matches by string equality, so a null selected highlights none. Tapping
                // always passes the tag to onSelect, even the selected one; unlike
                // labelChipsContent, this selector does not toggle a tag off.
                row.forEach { tag ->
                    FilterChip(selected = selected == tag, onClick = { onSelect(tag) },
                        label = { Text(DeviceTags.presetLabel(tag, lang), fontSize = 12.sp) })
                }
            }
        }
    }
}

@Composable
fun NoResultsCard(isArabic: Boolean) {
    // The horizontal padding insets the card from the screen edges, as AppCard applies it before
    // filling the width.
    AppCard(Modifier.padding(horizontal = 14.dp)) {
        Text(if (isArabic) "لسه مفيش نتايج" else "No results yet", color = appInk, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(
            if (isArabic) "دوس \"امسح الشبكة\" عشان تدوّر على الكاميرات والأجهزة." else "Tap \"Scan network\" to look for cameras and devices.",
            color = appMuted, fontSize = 12.sp,
        )
    }
}

/**
 * The two step lists are paired by index, three steps each, so both languages show the same number
 * of steps in the same order.
 */
val webViewStepsAr = listOf(
    "سجّل دخول بحساب الجهاز لو طلب.",
    "ادخل على إعدادات الشبكة أو الكاميرا.",
    "غيّر اللي محتاجه واحفظ قبل ما تقفل.",
)
val webViewStepsEn = listOf(
    "Sign in with the device's account if it asks.",
    "Go to the network or camera settings.",
    "Change what you need and save before closing.",
)

/**
 * The white labels are meant for the blue header. RetryLabel and OpenInSystemBrowserLabel set no
 * colour and take the content colour of where they are placed.
 */
@Composable
fun BackButtonLabel(isArabic: Boolean) = Text(if (isArabic) "رجوع" else "Back", color = Color.White)

@Composable
fun OpenInBrowserLabel(isArabic: Boolean) = Text(if (isArabic) "المتصفح" else "Browser", color = Color.White)

@Composable
fun CloseLabel(isArabic: Boolean) = Text(if (isArabic) "قفل" else "Close", color = Color.White)

@Composable
fun OpenAddressLabel(isArabic: Boolean) = Text(if (isArabic) "افتح" else "Open", color = Color.White)

@Composable
fun RetryLabel(isArabic: Boolean) = Text(if (isArabic) "جرّب تاني" else "Retry")

@Composable
fun OpenInSystemBrowserLabel(isArabic: Boolean) = Text(if (isArabic) "افتح في المتصفح" else "Open in browser")

/** The tag chips of DeviceDetailLabelsSection: picking a preset replaces the custom name. */
fun labelChipsContent(
    context: Context,
    device: Device,
    onLabelChanged: () -> Unit,
    currentRaw: MutableState<String?>,
    customText: MutableState<String>,
    strings: AppStrings.L,
    lang: String,
): @Composable FlowRowScope.() -> Unit = {
    DeviceTags.presets.forEach { tag ->
        FilterChip(
            selected = currentRaw.value == tag,
            onClick = {
                val next = if (currentRaw.value == tag) DeviceTags.TAG_NONE else tag
                DeviceTags.setTag(context, device, next)
                currentRaw.value = next.ifEmpty { null }
                customText.value = ""
                onLabelChanged()
            },
            label = { Text(DeviceTags.presetLabel(tag, lang), fontSize = 12.sp) },
            modifier = Modifier.padding(end = 4.dp),
        )
    }
}

/**
 * These return composable lambdas instead of drawing text directly, so a caller can hand them to
 * slot parameters. The placeholder is drawn in appMuted.
 */
fun labelSlot(strings: AppStrings.L): @Composable () -> Unit = { Text(strings.labelSetCustom) }

fun placeholderSlot(strings: AppStrings.L): @Composable () -> Unit = { Text(strings.tagEditTitle, color = appMuted) }
