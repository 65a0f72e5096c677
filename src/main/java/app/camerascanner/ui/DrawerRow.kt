/*
 * Holds one drawer entry's route, texts, icon id and optional child routes, which default to
 * none.
 */
package app.camerascanner.ui

internal data class DrawerRow(val route: String, val title: String, val subtitle: String, val icon: Int, val children: List<String>? = null)
