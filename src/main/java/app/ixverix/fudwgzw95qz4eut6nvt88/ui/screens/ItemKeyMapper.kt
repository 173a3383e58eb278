/*
 * Maps a list index to a key by applying key to the item there.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

private class ItemKeyMapper(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
