/*
 * Seroval wire rules: nested values round-trip (numbers as Double, null map entries dropped),
 * string escapes survive and '<' never shows raw, and reference nodes in a bare tree resolve to
 * the instance recorded earlier.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class SerovalTest {
    /**
     * Parses the text as JSON first, because Seroval.decode works on a JSON tree.
     */
    private fun decode(text: String) = Seroval.decode(Json.parseToJsonElement(text))

    @Test fun nestedValuesRoundTrip() {
        val v = mapOf(
            "list" to listOf(1, "two", true, false, null, listOf(2.5, -3L)),
            "map" to mapOf("k" to "v", "gone" to null),
            "gone" to null,
        )
        // Numbers come back as Double; null values in maps are dropped, while nulls in lists stay.
        val expected = mapOf(
            "list" to listOf(1.0, "two", true, false, null, listOf(2.5, -3.0)),
            "map" to mapOf("k" to "v"),
        )
        assertEquals(expected, decode(Seroval.encodeRoot(v)))
    }

    @Test fun escapesSurviveRoundTrip() {
        val s = "say \"hi\" \\ back\nnext\tcol </script> \u2028 end"
        val text = Seroval.encodeRoot(mapOf("k<" to s))
        // The '<' is written as the escape x3C, double-escaped in this text, and no raw '<' is
        // left, not even from "</script>".
        assertTrue(text.contains("\\\\x3C"))
        assertFalse(text.contains("<"))
        assertEquals(mapOf("k<" to s), decode(text))
    }

    @Test fun bareTreeRefsResolveToEarlierInstances() {
        // The two reference nodes after the map point at ids 1 and 0, the ids of the map and of
        // the list itself; the last points at id 7, which no node records.
        val tree = """{"t":9,"i":0,"a":[
            {"t":10,"i":1,"p":{"k":["x"],"v":[{"t":1,"s":"a\\nb"}]},"o":0},
            {"t":4,"i":1},{"t":4,"i":0},{"t":4,"i":7}],"o":0}"""
        val list = decode(tree) as List<*>
        assertEquals(mapOf("x" to "a\nb"), list[0])
        assertSame(list[0], list[1])
        assertSame(list, list[2])
        // A reference to an id that was never recorded decodes to null.
        assertNull(list[3])
    }
}
