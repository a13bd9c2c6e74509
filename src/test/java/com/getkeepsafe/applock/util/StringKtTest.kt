/*
 * Checks that containsFuzzy matches when the query's characters appear in the receiver in order,
 * not necessarily adjacent, ignoring case; an empty query always matches.
 */
package com.getkeepsafe.applock.util

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StringKtTest {
    @Test
    fun containsFuzzyMatchesCharactersInOrderIgnoringCase() {
        assertTrue("a.b..c".containsFuzzy("abc"))
        assertTrue("WhatsApp".containsFuzzy("wapp"))
        assertTrue("anything".containsFuzzy(""))
        assertFalse("a.b..c".containsFuzzy("cba"))
        assertFalse("ab".containsFuzzy("abc"))
        assertFalse("abc".containsFuzzy("abd"))
    }
}
