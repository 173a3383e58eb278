/*
 * Turns a list index into the key that the wrapped function gives that item.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

private class ItemKeyAt(private val key: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
