/*
 * Draws the app's side drawer as a fixed list of rows, where each row either navigates or opens a
 * small dialog of network tools. The main composable builds the row list from the language flag
 * and draws a gradient header, the rows and a version label. Each row is drawn by the private row
 * view. Every navigation goes through a local helper that closes the drawer and then calls the
 * caller's navigate callback. A remembered flag controls whether the tools dialog is shown, and
 * both dialog buttons navigate through the same helper.
 */
package app.camerascanner.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.camerascanner.R

// ============================================================================
// Left side menu. The network tools row opens a dialog instead of navigating.
// ============================================================================

private val HeroTop = Color(0xFF0B1B33)
private val HeroBottom = Color(0xFF16305A)
private val DrawerInk = Color(0xFF0F172A)
private val DrawerMuted = Color(0xFF64748B)
private val DrawerLine = Color(0xFFE6EDF7)
/**
 * Fills the selected row; the muted and ink colours are used for the subtitle and title of
 * unselected rows.
 */
private val DrawerAccent = Color(0xFF1D4ED8)
private val IconTileBg = Color(0xFFF1F5F9)

/**
 * The route is compared with each row's route to pick the highlighted row, and a null route
 * highlights nothing. The ar flag chooses the Arabic or English text for every label.
 */
@Composable
fun FanniDrawerContent(
    route: String?,
    ar: Boolean,
    onNavigate: (String) -> Unit,
    onClose: () -> Unit
) {
    // Held with remember, not rememberSaveable, so the tools dialog stays open across
    // recompositions but closes after a configuration change.
    var toolsOpen by remember { mutableStateOf(false) }

    // Calls onClose before onNavigate, so the drawer is asked to close before the destination
    // changes; every row tap and dialog choice uses this path.
    fun go(target: String) {
        onClose()
        onNavigate(target)
    }

    // Row order here is the order shown on screen. Only the tools row sets children, and that
    // non-null value alone makes the row open the dialog instead of navigating.
    val rows = listOf(
        DrawerRow(
            route = "scan",
            title = if (ar) "السكانر" else "Scanner",
            subtitle = if (ar) "اكتشف الكاميرات والأجهزة على الشبكة" else "Find cameras and devices on the network",
            icon = R.drawable.ic_drawer_scanner
        ),
        DrawerRow(
            route = "tools",
            title = if (ar) "أدوات الشبكة" else "Network tools",
            subtitle = if (ar) "فحص البورتات · بينج" else "Port scan · Ping",
            icon = R.drawable.ic_drawer_tools,
            children = listOf("ports", "ping")
        ),
        DrawerRow(
            route = "ipmap",
            title = if (ar) "خريطة العناوين" else "Address map",
            subtitle = if (ar) "عناوين IP والأجهزة المتصلة" else "IP addresses and connected devices",
            icon = R.drawable.ic_drawer_map
        ),
        DrawerRow(
            route = "projects",
            title = if (ar) "المشاريع" else "Projects",
            subtitle = if (ar) "المواقع والصور والتقارير" else "Sites, photos and reports",
            icon = R.drawable.ic_drawer_projects
        ),
        DrawerRow(
            route = "settings",
            title = if (ar) "الإعدادات" else "Settings",
            subtitle = if (ar) "الحساب والتحديث والخصوصية" else "Account, updates and privacy",
            icon = R.drawable.ic_drawer_settings
        )
    )

    // Only the end corners are rounded because the drawer sits against the start edge of the
    // screen.
    Surface(
        modifier = Modifier.width(312.dp).fillMaxHeight(),
        shape = RoundedCornerShape(topEnd = 26.dp, bottomEnd = 26.dp),
        color = Color.White,
        shadowElevation = 18.dp
    ) {
        Column(Modifier.fillMaxSize()) {
            // Header
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(HeroTop, HeroBottom)))
                    .padding(horizontal = 18.dp, vertical = 22.dp)
            ) {
                Column {
                    Text(
                        "Fanni",
                        color = Color.White,
                        fontSize = 23.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1
                    )
                    Spacer(Modifier.height(3.dp))
                    Text(
                        if (ar) "Fanni Camera Scanner" else "Fanni Camera Scanner",
                        color = Color.White.copy(alpha = 0.82f),
                        fontSize = 12.sp
                    )
                }
            }

            Column(Modifier.padding(horizontal = 12.dp, vertical = 12.dp)) {
                rows.forEach { row ->
                    if (row.children != null) {
                        // A dialog row is never shown as selected, so on a tools screen such as
                        // "ports" no row is highlighted, since no row has that route.
                        DrawerRowView(
                            title = row.title,
                            subtitle = row.subtitle,
                            iconRes = row.icon,
                            selected = false,
                            onClick = { toolsOpen = true }
                        )
                    } else {
                        // Highlights the row whose route matches exactly; for example, route
                        // "ipmap" marks the address map row and leaves the others plain.
                        DrawerRowView(
                            title = row.title,
                            subtitle = row.subtitle,
                            iconRes = row.icon,
                            selected = route == row.route,
                            onClick = { go(row.route) }
                        )
                    }
                }
            }

            // The weighted spacer takes all leftover height, which pushes the version label to the
            // bottom of the drawer.
            Spacer(Modifier.weight(1f))

            Text(
                "v1.0",
                color = DrawerMuted,
                fontSize = 11.sp,
                modifier = Modifier.padding(start = 18.dp, bottom = 16.dp)
            )
        }
    }

    // Drawn outside the Surface but in the same composable, so it appears whenever the flag is
    // true, whatever state the drawer is in.
    if (toolsOpen) {
        AlertDialog(
            onDismissRequest = { toolsOpen = false },
            confirmButton = {
                TextButton(onClick = { toolsOpen = false }) {
                    Text(if (ar) "إغلاق" else "Close")
                }
            },
            title = {
                Text(
                    if (ar) "أدوات الشبكة" else "Network tools",
                    color = DrawerInk,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 17.sp
                )
            },
            text = {
                Column {
                    // Clears the flag first so the dialog is removed from composition along with
                    // the drawer. The targets "ports" and "ping" are written here directly, not
                    // read from the row's children.
                    TextButton(
                        onClick = {
                            toolsOpen = false
                            go("ports")
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(if (ar) "فحص البورتات" else "Port scan") }
                    TextButton(
                        onClick = {
                            toolsOpen = false
                            go("ping")
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text(if (ar) "بينج" else "Ping") }
                }
            },
            containerColor = Color.White
        )
    }
}

/**
 * Stateless row. The caller decides the selection and the click action, and this function only
 * maps the selected flag to colours and layout.
 */
@Composable
private fun DrawerRowView(
    title: String,
    subtitle: String,
    iconRes: Int,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Background, title colour and subtitle colour all switch on the same flag, so a selected row
    // shows white text on the accent fill.
    val bg = if (selected) DrawerAccent else Color.Transparent
    val fg = if (selected) Color.White else DrawerInk
    val sub = if (selected) Color.White.copy(alpha = 0.85f) else DrawerMuted
    // Modifier order matters. The outer vertical padding leaves a gap between rows outside the
    // highlight. The clip comes before the background and clickable, so both the fill and the
    // touch ripple follow the rounded shape. The inner padding comes after clickable, so the whole
    // padded area responds to taps.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon tile uses a translucent white on a selected row so it stays visible against the
        // accent fill.
        Box(
            Modifier.size(44.dp).clip(RoundedCornerShape(14.dp))
                .background(if (selected) Color.White.copy(alpha = 0.18f) else IconTileBg),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = if (selected) Color.White else DrawerInk
            )
        }
        Spacer(Modifier.width(12.dp))
        // Both texts are kept to one line with an ellipsis, so long Arabic or English labels
        // cannot change the row height.
        Column {
            Text(title, color = fg, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(2.dp))
            Text(subtitle, color = sub, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
