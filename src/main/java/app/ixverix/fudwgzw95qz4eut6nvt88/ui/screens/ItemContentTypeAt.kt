/*
 * Turns a list index into the content type that the wrapped function assigns that item.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

private class ItemContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
