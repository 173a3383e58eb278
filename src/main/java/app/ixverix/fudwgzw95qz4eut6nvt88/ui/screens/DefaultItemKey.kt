/*
 * Acts as a key function that returns null for every item.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

private object DefaultItemKey : (Any?) -> Nothing? {
    override operator fun invoke(v: Any?): Nothing? = null
}
