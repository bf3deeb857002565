/*
 * Tests GuardianService in two ways. One test starts the service and moves apps to the front
 * through usage events while it watches the overlay on the window manager. The others call decide
 * directly at a fixed Sunday 22:00 to check the rule order and the daily caps. Installed apps and
 * prefs come from the Robolectric application, so the service sees them as it would on a device.
 */
package com.pelrovik.guardian_child

import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class GuardianServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Created without a start command, because the decide tests only need the service as a context
     * for usage stats and quarantine.
     */
    private val service by lazy { Robolectric.buildService(GuardianService::class.java).create().get() }
    // A Sunday at 22:00, local time: inside the default bedtime window.
    private val now = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 13, 22, 0, 0) }.timeInMillis

    private fun blocks(pkg: String, policy: Policy) = service.decide(pkg, policy, now).block

    @Test
    fun theServiceCoversADatingAppButNotTheLauncher() {
        ShadowSettings.setCanDrawOverlays(true)
        // Enough launcher apps for the quarantine's first tick to record them all, the dating app
        // included, so that app is blocked for its category rather than as a new app.
        listOf("com.android.launcher3", "com.android.chrome", "com.android.settings", "com.tinder")
            .forEach { installLauncherApp(context, it) }
        context.getSharedPreferences(Guardian.FLUTTER_PREFS, Context.MODE_PRIVATE).edit()
            .putString(Guardian.KEY_POLICY, """{"blockedContentCategories":["dating"]}""").commit()
        val controller = Robolectric.buildService(GuardianService::class.java).create().startCommand(0, 1)
        // Runs the first tick, which records the installed apps.
        shadowOf(Looper.getMainLooper()).idle()
        bringToFront(context, "com.tinder")
        assertEquals(ContentBlocklists.reasonFor("dating"), overlayText(context))
        bringToFront(context, "com.android.launcher3")
        assertNull(overlayText(context))
        bringToFront(context, "com.tinder")
        // Destroying the service hides the overlay even with the blocked app still in front.
        controller.destroy()
        assertNull(overlayText(context))
    }

    @Test
    fun theAllowlistBeatsALock() {
        val locked = Policy(lockedUntilEpochMs = now + 60_000)
        // The allowlist is checked before the lock.
        assertFalse(blocks("com.android.settings", locked))
        assertTrue(blocks("com.game", locked))
        // The default policy leaves bedtime off, so 22:00 alone blocks nothing.
        assertFalse(blocks("com.game", Policy()))
    }

    @Test
    fun aGrantLiftsBedtimeButNotABlockedPackage() {
        val bedtime = Policy(bedtimeEnabled = true)
        assertTrue(blocks("com.game", bedtime))
        val granted = bedtime.copy(grantedUntilEpochMs = now + 60_000)
        assertFalse(blocks("com.game", granted))
        // A blocked package is checked before the grant, so the grant does not lift it.
        assertTrue(blocks("com.game", granted.copy(blockedPackages = setOf("com.game"))))
    }

    @Test
    fun focusLetsOnlyLearningAppsThrough() {
        val focus = Policy(focusUntilEpochMs = now + 60_000)
        // This package is in the built-in learning list, so it passes focus.
        assertFalse(blocks("com.duolingo", focus))
        assertTrue(blocks("com.game", focus))
    }

    @Test
    fun capsCountTodaysUsage() {
        recordUsage(context, "com.game", 30, now)
        recordUsage(context, "com.video", 50, now)
        // This allowlisted app's 500 minutes are left out of the overall total.
        recordUsage(context, "com.android.settings", 500, now)
        // 30 minutes used meets a 30-minute cap, which blocks, while a 31-minute cap leaves one
        // minute.
        assertTrue(blocks("com.game", Policy(appDailyLimitMinutes = mapOf("com.game" to 30))))
        assertFalse(blocks("com.game", Policy(appDailyLimitMinutes = mapOf("com.game" to 31))))
        // 80 minutes outside the allowlist; Sunday is ISO day 7.
        assertFalse(blocks("com.game", Policy(overallDailyLimitMinutes = 81)))
        assertTrue(blocks("com.game", Policy(overallDailyLimitMinutes = 81, dayLimitOverrides = mapOf(7 to 80))))
    }
}
