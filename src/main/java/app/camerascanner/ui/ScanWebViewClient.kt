/*
 * WebViewClient of the in-app browser. It mirrors page progress into the dialog's Compose states
 * (loading, address, back flag, title), turns main-frame failures into errorText, hands HTTP auth
 * challenges to the dialog's login card, and accepts self-signed certificates of LAN devices.
 */
package app.camerascanner.ui

import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import app.camerascanner.scan.NetworkScanner

internal class ScanWebViewClient(
    private val loading: MutableState<Boolean>,
    private val errorText: MutableState<String?>,
    private val canGoBack: MutableState<Boolean>,
    private val pageTitle: MutableState<String>,
    private val address: MutableState<String>,
    private val authRequest: MutableState<AuthRequest?>,
    private val sslNote: MutableState<Boolean>,
) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        loading.value = true
        errorText.value = null
        url?.let { address.value = it }
        canGoBack.value = view.canGoBack()
    }

    override fun onPageFinished(view: WebView, url: String?) {
        loading.value = false
        url?.let { address.value = it }
        canGoBack.value = view.canGoBack()
        pageTitle.value = view.title?.takeIf { it.isNotBlank() } ?: url.orEmpty()
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Failed images or scripts leave the page usable; only the page itself counts.
        if (!request.isForMainFrame) return
        loading.value = false
        errorText.value = "${error.description} (${error.errorCode})"
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        // 401 is left to the login card raised by onReceivedHttpAuthRequest.
        if (!request.isForMainFrame || errorResponse.statusCode == 401) return
        errorText.value = "HTTP ${errorResponse.statusCode} ${errorResponse.reasonPhrase.orEmpty()}".trim()
    }

    override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String?) {
        authRequest.value = AuthRequest(host, realm.orEmpty(), handler)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // Cameras and routers serve self-signed certificates; accept them only on LAN addresses.
        if (isLocal(Uri.parse(error.url).host.orEmpty())) {
            sslNote.value = true
            handler.proceed()
        } else {
            handler.cancel()
            loading.value = false
            errorText.value = "SSL error (${error.primaryError})"
        }
    }

    private fun isLocal(host: String): Boolean {
        if (host.endsWith(".local", ignoreCase = true)) return true
        val a = NetworkScanner.ipToAddress(host) ?: return false
        return a.isSiteLocalAddress || a.isLinkLocalAddress || a.isLoopbackAddress
    }
}
