/*
 * Holds one drawer entry's route, texts, icon id and optional match strings, which default to
 * none.
 */
package app.camerascanner.ui

internal data class DrawerRow(val route: String, val title: String, val desc: String, val icon: Int, val matches: List<String> = emptyList())
