/*
 * MailFormat rules: initials, date parsing (ISO, RFC 2822, fallback to the input), address
 * splitting with "Name <addr>" wrappers, and the quoted reply block.
 */
package app.ixverix.fudwgzw95qz4eut6nvt88.data

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class MailFormatTest {
    /**
     * Read when the instance is made, before pin() runs, so restore() can put the real defaults
     * back for later tests.
     */
    private val zone = TimeZone.getDefault()
    private val locale = Locale.getDefault()

    /**
     * The expected strings hold fixed clock times and English month names, so the zone and the
     * locale are pinned.
     */
    @Before fun pin() { TimeZone.setDefault(TimeZone.getTimeZone("UTC")); Locale.setDefault(Locale.US) }
    @After fun restore() { TimeZone.setDefault(zone); Locale.setDefault(locale) }

    @Test fun initials() {
        assertEquals("AM", MailFormat.initials("Alex M."))
        // The hyphenated first word still gives one letter, and lowercase letters come out
        // upper-cased.
        assertEquals("JL", MailFormat.initials("jean-luc picard"))
        // With no letter in the name at all, the result is "?".
        assertEquals("?", MailFormat.initials("123"))
    }

    @Test fun datesParseIsoAndRfc2822ElseEchoInput() {
        assertEquals("16 Dec 2026, 08:15", MailFormat.date("2026-12-16T08:15:00.000Z", full = true))
        assertEquals("16 Dec 2026, 08:15", MailFormat.date("2026-12-16T08:15:00Z", full = true))
        // 10:15 at +0200 is 08:15 UTC, so the RFC 2822 form gives the same text as the ISO forms.
        assertEquals("16 Dec 2026, 08:15", MailFormat.date("Wed, 16 Dec 2026 10:15:00 +0200", full = true))
        // In the short form, a day that is not today shows only the day and month.
        assertEquals("16 Dec", MailFormat.date("2026-12-16T08:15:00.000Z"))
        // A timestamp of the current moment, in the short form, gives just the time as HH:mm.
        assertTrue(MailFormat.date(Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()).matches(Regex("\\d\\d:\\d\\d")))
        // Text that parses as neither format comes back unchanged.
        assertEquals("last Tuesday", MailFormat.date("last Tuesday"))
    }

    @Test fun splitAddrStripsNamesAndSeparators() {
        // The display name and its angle brackets are dropped, and both ',' and ';' separate
        // addresses.
        assertEquals(listOf("a@x", "b@y", "c@z"), MailFormat.splitAddr("Ann Lee <a@x>, b@y; c@z"))
    }

    @Test fun quotePrefixesLinesUnderHeader() {
        val m = MailFull(
            1, Folder.Inbox, "Clara", "c@x", "", "", "S", "2026-12-16T08:15:00.000Z",
            false, null, "one\ntwo", null, emptyList(),
        )
        // Three line breaks come first, then a header with the full date and "Name <email>", then
        // each body line prefixed with "> ".
        assertEquals("\n\n\nOn 16 Dec 2026, 08:15, Clara <c@x> wrote:\n> one\n> two", MailFormat.quote(m))
    }
}
