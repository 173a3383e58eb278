/*
 * A failed server-function call; unauthorized marks a session the server no longer accepts, which
 * callers answer by refreshing the token or asking the user to sign in.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

class ServerFnException(message: String, val unauthorized: Boolean = false) : Exception(message)
