/*
 * Lists the three appearance modes with their display labels.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.theme

enum class Appearance(val label: String) {
    Light("Light"),
    Dark("Dark"),
    System("System")
}
