/*
 * Maps a list index to a content type by applying contentType to the item there.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

private class ItemContentTypeMapper(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
