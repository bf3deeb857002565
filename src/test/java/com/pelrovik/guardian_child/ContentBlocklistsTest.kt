/*
 * Checks the built-in category lists. Apps match by exact package name. Domains match
 * case-insensitively, including subdomains, but not names that merely end with the same letters.
 * Blocking applies only to the categories passed in.
 */
package com.pelrovik.guardian_child

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ContentBlocklistsTest {

    @Test
    fun appsAndDomainsFallIntoTheirCategories() {
        assertEquals("adult", ContentBlocklists.categoryForApp("com.onlyfans.onlyfans"))
        assertEquals("dating", ContentBlocklists.categoryForApp("com.tinder"))
        assertEquals("gambling", ContentBlocklists.categoryForApp("com.bet365.app"))
        // A longer package that starts with a listed one does not match.
        assertNull(ContentBlocklists.categoryForApp("com.tinder.lite"))
        assertEquals("adult", ContentBlocklists.categoryForDomain("M.PornHub.com"))
        assertEquals("dating", ContentBlocklists.categoryForDomain("tinder.com"))
        assertEquals("gambling", ContentBlocklists.categoryForDomain("www.bet365.com"))
        // A look-alike with a prefix glued onto a listed domain does not match.
        assertNull(ContentBlocklists.categoryForDomain("notpornhub.com"))
        assertNull(ContentBlocklists.categoryForDomain("example.com"))
    }

    @Test
    fun onlyTheChosenCategoriesAreBlocked() {
        assertTrue(ContentBlocklists.isBlockedApp("com.tinder", setOf("dating")))
        assertFalse(ContentBlocklists.isBlockedApp("com.tinder", setOf("adult", "gambling")))
        // An app in no list stays unblocked even with every category chosen.
        assertFalse(ContentBlocklists.isBlockedApp("com.example", setOf("adult", "dating", "gambling")))
        assertTrue(ContentBlocklists.isBlockedDomain("www.Tinder.com", setOf("dating")))
        assertFalse(ContentBlocklists.isBlockedDomain("tinder.com", setOf("gambling")))
    }

    @Test
    fun reasonForFallsBackToTheGenericText() {
        assertEquals("Blocked: dating app or site", ContentBlocklists.reasonFor("dating"))
        // A category without its own text gets the generic reason.
        assertEquals("Blocked for your safety", ContentBlocklists.reasonFor("violence"))
    }
}
