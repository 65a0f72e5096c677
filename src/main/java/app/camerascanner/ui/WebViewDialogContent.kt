/*
 * Renders the in-app browser as one Compose column: a gradient toolbar, an editable address row, a
 * progress bar, optional certificate note, login and error cards, and a WebView filling the rest.
 * The class holds no state of its own. Every MutableState it reads is also handed to the
 * ScanWebViewClient attached to the WebView, so page events written there recompose these rows.
 * The WebView is built once by AndroidView's factory and published through webView so the back,
 * retry and address buttons can drive it; onRelease clears it again.
 */
package app.camerascanner.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Content of the in-app browser dialog: toolbar, address bar, status cards
 * and the WebView itself. All state is passed in as parameters.
 */
internal class WebViewDialogContent(
    private val isArabic: Boolean,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val canGoBack: MutableState<Boolean>,
    private val webView: MutableState<WebView?>,
    private val pageTitle: MutableState<String>,
    private val address: MutableState<String>,
    private val errorText: MutableState<String?>,
    private val loading: MutableState<Boolean>,
    private val sslNote: MutableState<Boolean>,
    private val authRequest: MutableState<AuthRequest?>,
    private val user: MutableState<String>,
    private val pass: MutableState<String>,
    private val url: String
) {
    /**
     * Declared as an operator so a holder instance can be called like a function inside a
     * composition; it reads the states on each recomposition.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(appBlueDark, appBlue)))
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // canGoBack is one of the states passed to the client. The safe call makes a tap
                // before the factory has run, or after release, do nothing.
                if (canGoBack.value) {
                    TextButton(onClick = { webView.value?.goBack() }) { BackButtonLabel(isArabic) }
                }
                // weight(1f) gives the title only the width left after the buttons, so a long
                // title is cut to one line instead of pushing Close off screen.
                Text(
                    text = pageTitle.value,
                    modifier = Modifier.weight(1f).padding(horizontal = 6.dp),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = 12.sp,
                    maxLines = 1
                )
                // Opens address.value, the field's current text, even if it was typed but never
                // opened here. runCatching swallows any failure, such as no app handling the URI,
                // so nothing is shown to the user.
                TextButton(onClick = {
                    runCatching {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(address.value))
                        )
                    }
                }) { OpenInBrowserLabel(isArabic) }
                // Only calls onDismiss; stopping and destroying the WebView happens in onRelease
                // once this content leaves composition.
                TextButton(onClick = onDismiss) { CloseLabel(isArabic) }
            }
            // Editable address bar: the button next to it opens whatever
            // address is typed in the field.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(appBlue)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each keystroke is written straight into address, the same state passed to
                // openWebAddress and to the client, so the field and the browser share one value.
                OutlinedTextField(
                    value = address.value,
                    onValueChange = { address.value = it },
                    modifier = Modifier.weight(1f),
                    readOnly = false,
                    textStyle = TextStyle(
                        color = appInk,
                        fontSize = 12.5.sp
                    ),
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                        focusedBorderColor = Color.White,
                        unfocusedBorderColor = Color.White
                    )
                )
                // Passes the states together with the current text, so openWebAddress gets the
                // address to open and the states it may update.
                TextButton(onClick = {
                    openWebAddress(address, errorText, loading, webView, address.value)
                }) { OpenAddressLabel(isArabic) }
            }
            // A thin bar under the address row; the full-page overlay further down adds a spinner
            // while no error is shown.
            if (loading.value) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // Only reads sslNote; the flag is passed to the client and this note stays visible as
            // long as the flag is true.
            if (sslNote.value) {
                Text(
                    text = if (isArabic) "شهادة أمان الجهاز غير موثوقة — اتقبلت للمتصفح المحلي بس."
                    else "Device certificate is untrusted — accepted for the in-app browser only.",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                    color = appMuted,
                    fontSize = 11.5.sp
                )
            }
            // -- In-app HTTP authentication prompt --
            authRequest.value?.let { req ->
                Card(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    // The card appears whenever authRequest is non-null and disappears when either
                    // button sets it back to null.
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The Arabic text shows the bare host, while the English text builds a
                        // sentence around the host passed through ltr.
                        Text(
                            text = if (isArabic) req.host
                            else "${ltr(req.host)} needs your login",
                            fontWeight = FontWeight.ExtraBold,
                            color = appBlueDark
                        )
                        // The realm line is skipped when the realm is empty or only whitespace.
                        if (req.realm.isNotBlank()) {
                            Text(
                                text = ltr(req.realm),
                                fontSize = 12.sp,
                                color = appMuted
                            )
                        }
                        // user and pass outlive the card, which is why both buttons below clear
                        // them after answering.
                        OutlinedTextField(
                            value = user.value,
                            onValueChange = { user.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            label = { Text(if (isArabic) "اسم المستخدم" else "Username") }
                        )
                        OutlinedTextField(
                            value = pass.value,
                            onValueChange = { pass.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            label = { Text(if (isArabic) "كلمة السر" else "Password") },
                            visualTransformation = PasswordVisualTransformation()
                        )
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End
                        ) {
                            // Cancels the pending request first, then hides the card and wipes
                            // both fields so the next prompt starts empty.
                            TextButton(onClick = {
                                req.handler.cancel()
                                authRequest.value = null
                                user.value = ""
                                pass.value = ""
                            }) { Text(if (isArabic) "إلغاء" else "Cancel") }
                            Spacer(Modifier.width(8.dp))
                            // The typed values are passed to proceed before the fields are
                            // cleared. Reversing the order would send two empty strings.
                            Button(onClick = {
                                req.handler.proceed(user.value, pass.value)
                                authRequest.value = null
                                user.value = ""
                                pass.value = ""
                            }) { Text(if (isArabic) "تسجيل الدخول" else "Log in") }
                        }
                    }
                }
            }
            // Shown while errorText is non-null; Retry clears it.
            errorText.value?.let { msg ->
                Card(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    shape = RoundedCornerShape(16.dp)
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // In Arabic the message is built from three pieces, each passed through
                        // ltr. In English the text from errorText is shown unchanged.
                        Text(
                            text = if (isArabic) "${ltr("تعذر فتح الصفحة")} ${ltr("—")} ${ltr(msg)}" else msg,
                            color = appInk,
                            lineHeight = 18.sp
                        )
                        Text(
                            text = if (isArabic) ltr("الجهاز على لانيك")
                            else "The device is on the LAN",
                            color = appMuted,
                            fontSize = 12.sp
                        )
                        // Both buttons use weight(1f), so they split the row's width evenly.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Clearing errorText first hides the card and lets the loading overlay
                            // show again. reload repeats the WebView's current page, not the
                            // address typed in the field; with no WebView it does nothing.
                            Button(
                                onClick = {
                                    errorText.value = null
                                    webView.value?.reload()
                                },
                                modifier = Modifier.weight(1f)
                            ) { RetryLabel(isArabic) }
                            OutlinedButton(
                                onClick = {
                                    // Open the device's address, without query
                                    // or fragment, in the system browser.
                                    val clean = url.substringBefore("#").substringBefore("?")
                                    runCatching {
                                        // As in the toolbar, a failed launch is swallowed without
                                        // feedback.
                                        context.startActivity(
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(clean)
                                            )
                                        )
                                    }
                                },
                                modifier = Modifier.weight(1f)
                            ) { OpenInSystemBrowserLabel(isArabic) }
                        }
                    }
                }
            }
            // Children of a Box are drawn in order, so the loading overlay after AndroidView
            // covers the WebView.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // The factory runs once for this AndroidView, so url is loaded once.
                // Recompositions reuse the same WebView, and only onRelease ends it.
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { ctx ->
                        WebView(ctx).apply {
                            // JavaScript, DOM storage and the database API are on. Wide viewport
                            // with overview mode fits the page to the screen width, and pinch zoom
                            // works without on-screen zoom buttons.
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            settings.databaseEnabled = true
                            settings.useWideViewPort = true
                            settings.loadWithOverviewMode = true
                            settings.builtInZoomControls = true
                            settings.displayZoomControls = false
                            settings.setSupportZoom(true)
                            // Scripts may open windows without a tap, and media may play without a
                            // user gesture.
                            settings.javaScriptCanOpenWindowsAutomatically = true
                            settings.mediaPlaybackRequiresUserGesture = false
                            // Lets pages loaded over HTTPS also load HTTP resources.
                            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                            settings.blockNetworkImage = false
                            // A default WebChromeClient is attached; the view's handling of page
                            // events comes from the client on the next line.
                            this.webChromeClient = WebChromeClient()
                            // Seven states are passed in, and they are the only route from page
                            // events back to these composables.
                            webViewClient = ScanWebViewClient(
                                loading = loading,
                                errorText = errorText,
                                canGoBack = canGoBack,
                                pageTitle = pageTitle,
                                address = address,
                                authRequest = authRequest,
                                sslNote = sslNote
                            )
                            // The qualified this is needed: inside apply, a bare url would resolve
                            // to WebView's own url property, not to the constructor parameter.
                            loadUrl(this@WebViewDialogContent.url)
                            // Publishing the view lets the back, retry and address buttons reach
                            // it.
                            webView.value = this
                        }
                    },
                    onRelease = { view ->
                        view.stopLoading()
                        view.destroy()
                        webView.value = null
                    }
                )
                // The overlay shows only while loading with no error. Once errorText is set it
                // hides even if loading stays true, so the WebView shows beneath the error card.
                if (loading.value && errorText.value == null) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.White),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The spinner uses the toolbar's blue, and the Spacers below set the gaps
                        // between the spinner and the two lines of text.
                        CircularProgressIndicator(color = appBlue)
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = if (isArabic) "بفتح صفحة الجهاز..."
                                   else "Opening the device page...",
                            color = appMuted,
                            fontSize = 13.sp
                        )
                        Spacer(Modifier.height(4.dp))
                        // Shows the current address value under the message.
                        Text(
                            text = ltr(address.value),
                            color = appMuted,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
    }
}
