/*
 * Draws the action buttons of a device's detail card. The in-app actions only set the caller-owned
 * showPortGrid or showWebView flags, leaving the caller to show the grid or web view. Opening in
 * the browser and copying the IP act directly through the Context. The two web buttons and their
 * spacers appear only when webUrl is non-null.
 */
package app.camerascanner.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.camerascanner.model.Device

class DeviceDetailButtons(
    private val arabic: Boolean,
    private val webUrl: String?,
    private val strings: AppStrings.L,
    private val context: Context,
    private val device: Device,
    private val showPortGrid: MutableState<Boolean>,
    private val showWebView: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp)) {
            // This label is a literal picked by the arabic flag rather than taken from strings,
            // unlike the other buttons.
            PrimaryButton(
                text = if (arabic) "شبكة البورتات (1-255)" else "Port grid (1-255)",
                onClick = { showPortGrid.value = true },
            )
            Spacer(Modifier.height(8.dp))
            if (webUrl != null) {
                SecondaryButton(strings.openInApp, onClick = { showWebView.value = true })
                Spacer(Modifier.height(8.dp))
                SecondaryButton(
                    strings.openInBrowser,
                    onClick = {
                        // Failures to open the URL are ignored
                        runCatching {
                            // Uri.parse accepts any string, so an unusable URL surfaces here, for
                            // example as an exception when no app handles the VIEW intent.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)))
                        }
                    },
                )
                Spacer(Modifier.height(8.dp))
            }
            // Puts device.ip on the clipboard as plain text with the clip label "IP", replacing
            // the current primary clip.
            SecondaryButton(
                strings.copyIp,
                onClick = {
                    val cm =
                        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("IP", device.ip))
                },
            )
        }
    }
}
