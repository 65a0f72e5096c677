/*
 * Wraps ArpTable.read() as an internal suspending call returning its string-to-string map.
 */
package app.camerascanner.scan

internal suspend fun readArp(): Map<String, String> = ArpTable.read()
