/*
 * Checks LandscapeUrlParser.parse on landscape links. A numeric path segment keeps the link
 * without its query or fragment, the commento- fragment gives the comment, and the host's last two
 * labels give the domain. A word segment becomes a dotted id, and a link with no fragment throws
 * IllegalStateException.
 */
package app.main

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LandscapeUrlParserTest {
    @Test
    fun commentLinkGivesUrlCommentAndDomain() {
        val info = LandscapeUrlParser.parse("http://landscape.example.org/l/634?x=1#commento-42")
        assertEquals("http://landscape.example.org/l/634", info.url)
        assertEquals("42", info.comment)
        assertEquals("example.org", info.domain)
    }

    @Test
    fun wordSegmentGivesNativeId() {
        val info = LandscapeUrlParser.parse("http://landscape.example.org/l/ocean#commento-7")
        assertTrue(info.url.startsWith("com.") && info.url.endsWith(".ocean"))
    }

    @Test(expected = IllegalStateException::class)
    fun linkWithoutFragmentFails() {
        LandscapeUrlParser.parse("http://landscape.example.org/l/634")
    }
}
