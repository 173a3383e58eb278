/*
 * Key function that returns null for every item it receives.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

private object NullItemKey : (Any) -> Any? { override fun invoke(item: Any) = null }
