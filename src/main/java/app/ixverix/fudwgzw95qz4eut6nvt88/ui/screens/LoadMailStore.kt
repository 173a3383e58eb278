/*
 * Thin suspending wrapper that hands loading off to the given MailStore.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.ui.screens

import app.ixverix.fudwgzw95qz4eut6nvt88.data.MailStore

internal suspend fun loadMailStore(store: MailStore) = store.load()
