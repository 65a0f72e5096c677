/*
 * Runs WsDiscovery.discover with an argument of 3000L and returns its found list.
 */
package app.camerascanner.scan

internal suspend fun discoverWs(): List<WsDiscovery.Found> =
    WsDiscovery.discover(3000L)
