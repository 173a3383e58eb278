/*
 * Converts Kotlin values to and from a Seroval-style JSON tree in which every node is an object
 * tagged by a numeric "t". encodeRoot walks nulls, booleans, numbers, strings, lists and maps
 * recursively, numbering each list and map from one shared counter, and wraps the tree in an
 * envelope with "t", "f" and "m". decode accepts that envelope or a bare node, and node rebuilds
 * values recursively. While it does so, node records each array, object and tag 5 string under its
 * "i" id so that later tag 4 nodes resolve to the same instance. Strings pass through escape on
 * the way out and unescape on the way in.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Minimal Seroval (JSON mode) encoder + decoder.
 *
 * Handles null, boolean, number, string, arrays, and plain objects.
 */
object Seroval {

    // ── Encode ──────────────────────────────────────────────────────

    fun encodeRoot(value: Any?): String {
        // A one-element array lets the recursive encodeNode calls share and advance one id
        // sequence; ids are taken before children are encoded, so for listOf(listOf(1), mapOf("a"
        // to 2)) the outer list gets 0, the inner list 1 and the map 2.
        val counter = intArrayOf(0)
        val tree = encodeNode(counter, value)
        val root = buildJsonObject {
            put("t", tree)
            // decode only checks that "f" exists to recognize this envelope; "m" is always written
            // empty.
            put("f", 127)
            put("m", JsonArray(emptyList()))
        }
        return root.toString()
    }

    /**
     * Scalars put their payload in "s", while lists and maps carry an "i" id and "o" set to 0; any
     * other type falls back to a string node built from its toString.
     */
    private fun encodeNode(counter: IntArray, o: Any?): JsonObject = when (o) {
        null         -> buildJsonObject { put("t", 2); put("s", 0) }            // SPECIAL=2, null=0
        is Boolean   -> buildJsonObject { put("t", 2); put("s", if (o) 2 else 3) } // TRUE=2, FALSE=3
        is Number    -> buildJsonObject { put("t", 0); put("s", o) }             // NUMBER=0
        is String    -> buildJsonObject { put("t", 1); put("s", escape(o)) }    // STRING=1
        is List<*>   -> {
            val id = counter[0]++
            val members = buildJsonArray { o.forEach { add(encodeNode(counter, it)) } }
            buildJsonObject {
                put("t", 9); put("i", id)   // ARRAY=9
                put("a", members)
                put("o", 0)
            }
        }
        is Map<*, *> -> {
            val id = counter[0]++
            val entries = o.entries.filter { it.value != null }
            val keys   = buildJsonArray { entries.forEach { add(JsonPrimitive(escape(it.key.toString()))) } }
            val values = buildJsonArray { entries.forEach { add(encodeNode(counter, it.value)) } }
            buildJsonObject {
                put("t", 10); put("i", id)  // OBJECT_PLAIN=10
                put("p", buildJsonObject {
                    put("k", keys)
                    put("v", values)
                })
                put("o", 0)
            }
        }
        else -> buildJsonObject { put("t", 1); put("s", escape(o.toString())) } // fallback: string
    }

    /**
     * The JSON serializer escapes this output a second time, so the emitted text holds doubled
     * escapes, and unescape in decode undoes only this inner layer.
     */
    private fun escape(s: String): String = buildString(s.length + 8) {
        for (ch in s) {
            when (ch) {
                '\\' -> append("\\\\")
                '"'  -> append("\\\"")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                '<'  -> append("\\x3C")
                '\u2028' -> append("\\u2028")
                '\u2029' -> append("\\u2029")
                '\b' -> append("\\b")
                '\u000C' -> append("\\f")
                else -> append(ch)
            }
        }
    }

    // ── Decode ──────────────────────────────────────────────────────

    fun decode(root: JsonElement): Any? {
        // refs is filled in visiting order, so a reference node only resolves to a container or
        // string already seen earlier in the tree.
        val refs = HashMap<Int, Any?>()
        // Support two envelope shapes:
        //   {t: <node>, f: int, m: []}   — wrapped root
        //   <node>                        — raw node without envelope
        val obj = root as? JsonObject
        // The envelope is recognized only when "t" is itself an object and "f" is present; a bare
        // node has a number in "t" and is used as is.
        val rootObj = if (obj != null) {
            val maybeNested = obj["t"] as? JsonObject
            if (maybeNested != null && obj.containsKey("f")) maybeNested else obj
        } else root
        return node(rootObj, refs)
    }

    private fun node(e: JsonElement?, refs: HashMap<Int, Any?>): Any? {
        // Non-object elements, nodes without an integer "t" and unknown tags all decode to null.
        val obj = e as? JsonObject ?: return null
        val t   = obj["t"]?.jsonPrimitive?.intOrNull ?: return null
        val i   = obj["i"]?.jsonPrimitive?.intOrNull

        return when (t) {
            // Numbers always come back as Double, so an Int 5 encoded above decodes as 5.0; a
            // non-numeric "s" gives null.
            0    -> obj["s"]?.jsonPrimitive?.doubleOrNull                           // NUMBER
            1    -> unescape(obj["s"]?.jsonPrimitive?.content ?: "")              // STRING
            // Codes 2 and 3 are the booleans the encoder writes, and 4 to 7 give negative zero,
            // the infinities and NaN; any other code, including the 0 written for null, yields
            // null.
            2    -> when (obj["s"]?.jsonPrimitive?.intOrNull) {                  // SPECIAL
                2  -> true;  3 -> false; 4 -> -0.0
                5  -> Double.POSITIVE_INFINITY; 6 -> Double.NEGATIVE_INFINITY
                7  -> Double.NaN; else -> null
            }
            5 -> {
                // The raw "s" content is kept without unescaping and recorded under its id.
                obj["s"]?.jsonPrimitive?.content.also { if (i != null) refs[i] = it }
            }
            9 -> {                                                               // ARRAY
                val list = mutableListOf<Any?>()
                // Registering the list before decoding its children means a child referring back
                // to this id gets this same instance, so cycles are rebuilt.
                if (i != null) refs[i] = list
                obj["a"]?.jsonArray?.forEach { list += node(it, refs) }
                list
            }
            10, 11 -> {                                                          // objects with key/value arrays
                val map = linkedMapOf<String, Any?>()
                if (i != null) refs[i] = map
                val p  = obj["p"]?.jsonObject
                val ks = p?.get("k")?.jsonArray ?: JsonArray(emptyList())
                val vs = p?.get("v")?.jsonArray ?: JsonArray(emptyList())
                // Keys and values pair up by position: a key without a value gets null, and extra
                // values are ignored.
                ks.forEachIndexed { idx, k ->
                    map[unescape(k.jsonPrimitive.content)] = node(vs.getOrNull(idx), refs)
                }
                map
            }
            // Field names from "s" are used unescaped, and the "c" string is stored under
            // "__type", replacing any field of that name.
            25 -> {                                                              // typed object, "c" holds the type name
                val map = linkedMapOf<String, Any?>()
                if (i != null) refs[i] = map
                (obj["s"] as? JsonObject)?.forEach { (k, v) -> map[k] = node(v, refs) }
                map["__type"] = obj["c"]?.jsonPrimitive?.content
                map
            }
            // Returns the instance stored under this node's own "i", or null when that id was
            // never registered.
            4    -> if (i != null) refs[i] else null                            // REF
            3    -> obj["s"]?.jsonPrimitive?.content
            else -> null
        }
    }

    private fun unescape(s: String): String {
        // Strings without a backslash are returned unchanged, with no copy made.
        if ('\\' !in s) return s
        val out = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val ch = s[i]
            // A lone trailing backslash fails this test and is copied as a literal character.
            if (ch == '\\' && i + 1 < s.length) {
                when (val next = s[i + 1]) {
                    'n'  -> { out.append('\n'); i += 2 }
                    'r'  -> { out.append('\r'); i += 2 }
                    't'  -> { out.append('\t'); i += 2 }
                    'b'  -> { out.append('\b'); i += 2 }
                    'f'  -> { out.append('\u000C'); i += 2 }
                    'v'  -> { out.append('\u000B'); i += 2 }
                    '0'  -> { out.append('\u0000'); i += 2 }
                    '"', '\\', '/' -> { out.append(next); i += 2 }
                    'x'  -> {
                        // Exactly two hex digits are required, so "\x3C" becomes '<' and four
                        // characters are consumed; a short or invalid sequence drops the backslash
                        // and keeps the 'x'.
                        val hex = s.substring(i + 2, minOf(i + 4, s.length))
                        val code = hex.toIntOrNull(16)
                        if (code != null && hex.length == 2) { out.append(code.toChar()); i += 4 }
                        else { out.append(next); i += 2 }
                    }
                    'u'  -> {
                        // Four hex digits form one UTF-16 code unit; anything shorter keeps the
                        // 'u' and treats the following characters as plain text.
                        val hex = s.substring(i + 2, minOf(i + 6, s.length))
                        val code = hex.toIntOrNull(16)
                        if (code != null && hex.length == 4) { out.append(code.toChar()); i += 6 }
                        else { out.append(next); i += 2 }
                    }
                    else -> { out.append(next); i += 2 }
                }
            } else {
                out.append(ch); i++
            }
        }
        return out.toString()
    }
}
