/*
 * Pairs a WebView HTTP auth challenge's host and realm with its handler.
 */
package app.camerascanner.ui

import android.webkit.HttpAuthHandler

internal class AuthRequest(val host: String, val realm: String, val handler: HttpAuthHandler)
