/*
 * Reads typed fields out of the untyped maps that server replies decode to, with a default in
 * place of a missing or mistyped value.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

/** The value when it is a String, else "". */
fun Map<*, *>.str(key: String): String = this[key] as? String ?: ""

/** The value as Long when it is a Number (Seroval decodes numbers as Double: 7.0 gives 7), else 0. */
fun Map<*, *>.num(key: String): Long = (this[key] as? Number)?.toLong() ?: 0L

/** True only for the value true. */
fun Map<*, *>.bool(key: String): Boolean = this[key] == true
