/*
 * Checks how Policy is parsed and how its time and domain rules behave. readPolicy falls back to
 * the default Policy when the JSON is missing or broken. Bedtime wraps past midnight with an
 * exclusive end, and focus runs either by a manual deadline or by a schedule. Blocked domains
 * match on whole labels.
 */
package com.pelrovik.guardian_child

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PolicyTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun store(json: String) = context.getSharedPreferences(Guardian.FLUTTER_PREFS, Context.MODE_PRIVATE)
        .edit().putString(Guardian.KEY_POLICY, json).commit()

    @Test
    fun readPolicyGivesTheDefaultWhenAbsentOrCorrupt() {
        assertEquals(Policy(), Guardian.readPolicy(context))
        store("{not json")
        // Broken JSON raises no error, and the default comes back.
        assertEquals(Policy(), Guardian.readPolicy(context))
    }

    @Test
    fun readPolicyReadsTheStoredPolicy() {
        store("""{"bedtimeEnabled":true,"blockedPackages":["com.game"],"blockedDomains":["Example.COM"],
            "appDailyLimitMinutes":{"com.video":30},"dayLimitOverrides":{"6":120,"sat":5}}""")
        val p = Guardian.readPolicy(context)
        assertTrue(p.bedtimeEnabled)
        assertEquals(setOf("com.game"), p.blockedPackages)
        // Domains are lowercased on read.
        assertEquals(setOf("example.com"), p.blockedDomains)
        assertEquals(mapOf("com.video" to 30), p.appDailyLimitMinutes)
        // A day key that is not a number is dropped.
        assertEquals(mapOf(6 to 120), p.dayLimitOverrides)
    }

    @Test
    fun bedtimeWrapsMidnightWithTheEndExclusive() {
        val p = Policy(bedtimeEnabled = true)
        // These are minutes of the day: 1410 is 23:30 and 419 is 06:59, both inside, while 420,
        // which is 07:00, is the end and so outside.
        assertTrue(p.isBedtimeAt(1410))
        assertTrue(p.isBedtimeAt(419))
        assertFalse(p.isBedtimeAt(420))
        // 1259 is 20:59, which is outside the window this policy uses.
        assertFalse(p.isBedtimeAt(1259))
        assertFalse(Policy().isBedtimeAt(1410))
        assertFalse(Policy(bedtimeEnabled = true, bedtimeEndMinute = 1260).isBedtimeAt(1260))
    }

    @Test
    fun focusIsOnByTheManualTimeOrTheSchedule() {
        assertTrue(Policy(focusUntilEpochMs = 2000).isFocusActiveAt(1000, 0))
        // The manual deadline is exclusive, so focus ends when now equals it.
        assertFalse(Policy(focusUntilEpochMs = 1000).isFocusActiveAt(1000, 0))
        val scheduled = Policy(focusScheduleEnabled = true)
        // With the schedule on, 16:00 is inside and 17:00 is outside.
        assertTrue(scheduled.isFocusActiveAt(0, 16 * 60))
        assertFalse(scheduled.isFocusActiveAt(0, 17 * 60))
    }

    @Test
    fun learningAppsComeFromThePolicyAndTheBuiltInList() {
        val p = Policy(learningPackages = setOf("com.school"))
        assertTrue(p.isLearning("com.school"))
        assertTrue(p.isLearning("com.duolingo"))
        assertFalse(p.isLearning("com.game"))
    }

    @Test
    fun aDayOverrideReplacesTheOverallLimit() {
        val p = Policy(overallDailyLimitMinutes = 60, dayLimitOverrides = mapOf(6 to 120))
        assertEquals(120, p.effectiveOverallLimit(6))
        assertEquals(60, p.effectiveOverallLimit(1))
    }

    @Test
    fun blockedDomainsMatchSubdomainsButNotLookAlikes() {
        val p = Policy(blockedDomains = setOf("example.com"))
        assertTrue(p.isDomainBlocked("example.com"))
        assertTrue(p.isDomainBlocked("Ads.Example.com"))
        // A domain that only ends with the blocked text, with no dot before it, does not match.
        assertFalse(p.isDomainBlocked("badexample.com"))
    }
}
