/*
 * Drives AppQuarantine through ticks against Robolectric's package manager. Apps are installed or
 * removed as launcher activities, and then quarantine state is checked along with the alerts
 * stored in the Flutter prefs under the gp_alq_ prefix. The tests show that the first counting
 * tick only records the installed apps. Later new launcher apps are quarantined with one alert
 * each, unless they are system, approved, allowlisted or already seen.
 */
package com.pelrovik.guardian_child

import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppQuarantineTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences(Guardian.FLUTTER_PREFS, Context.MODE_PRIVATE)
    /**
     * Quarantine is on and everything else is left at its default.
     */
    private val on = Policy(newAppQuarantineEnabled = true)

    private fun install(vararg pkgs: String) = pkgs.forEach { installLauncherApp(context, it) }
    /**
     * Removes both the launcher activity and the package, so the app is gone from the next tick's
     * scan.
     */
    private fun remove(pkg: String) = shadowOf(context.packageManager).run {
        removeActivity(ComponentName(pkg, "$pkg.MainActivity"))
        removePackage(pkg)
    }
    /**
     * The first two arguments are empty, yet the alert is still written to prefs and carries the
     * child and device ids given here.
     */
    private fun tick(policy: Policy = on) = AppQuarantine.tick(context, policy, "", "", "child1", "device1")
    private fun quarantined(pkg: String) = AppQuarantine.isQuarantined(context, pkg)
    /**
     * Each alert is stored in prefs as a JSON string.
     */
    private fun alerts() = prefs.all.filterKeys { it.startsWith("flutter.gp_alq_") }.values.map { JSONObject(it as String) }

    /** Three launcher apps, so that the list is trusted, and a first tick that records them. */
    private fun recordDevice() {
        install("com.android.launcher3", "com.android.chrome", "com.android.settings", "com.game")
        tick()
    }

    @Test
    fun aNewAppIsQuarantinedWithAnAlertAfterTheFirstTick() {
        recordDevice()
        // Apps present at the recording tick are never quarantined and raise no alert.
        assertFalse(quarantined("com.game"))
        assertTrue(alerts().isEmpty())
        install("com.new")
        tick()
        assertTrue(quarantined("com.new"))
        assertFalse(quarantined("com.game"))
        val alert = alerts().single()
        assertEquals("new_app", alert.getString("p_type"))
        // In this test both halves of p_message are the package name.
        assertEquals("com.new|com.new", alert.getString("p_message"))
        assertEquals("child1", alert.getString("p_child"))
        assertEquals("device1", alert.getString("p_device"))
    }

    @Test
    fun fewerThanThreeLauncherAppsSkipsTheTick() {
        // There are only two launcher apps, so this tick does not count.
        install("com.android.launcher3", "com.android.chrome")
        tick()
        install("com.game")
        tick() // the first tick that counts: it only records
        assertFalse(quarantined("com.game"))
    }

    @Test
    fun systemApprovedAllowlistedAndUnwatchedAppsAreNotQuarantined() {
        recordDevice()
        install("com.vendor.tool", "com.approved", "com.android.dialer")
        // Marks the app as a system app before the tick that would see it.
        shadowOf(context.packageManager).getInternalMutablePackageInfo("com.vendor.tool")
            .applicationInfo!!.apply { flags = flags or ApplicationInfo.FLAG_SYSTEM }
        tick(on.copy(approvedPackages = setOf("com.approved")))
        install("com.unwatched")
        tick(Policy())
        tick() // already known: quarantine turned on later does not catch it
        listOf("com.vendor.tool", "com.approved", "com.android.dialer", "com.unwatched")
            .forEach { assertFalse(it, quarantined(it)) }
        assertTrue(alerts().isEmpty())
    }

    @Test
    fun anApprovedOrRemovedAppLeavesQuarantine() {
        recordDevice()
        install("com.a", "com.b")
        tick()
        assertTrue(quarantined("com.a") && quarantined("com.b"))
        remove("com.b")
        // Removal and approval are both handled in the same tick.
        tick(on.copy(approvedPackages = setOf("com.a")))
        assertFalse(quarantined("com.a"))
        assertFalse(quarantined("com.b"))
    }

    @Test
    fun aRemovedAppIsNewAgainOnlyAfterTwoAbsentTicks() {
        recordDevice()
        remove("com.game")
        // One tick without the app is not enough to forget it.
        tick()
        install("com.game")
        tick()
        assertFalse(quarantined("com.game"))
        remove("com.game")
        tick()
        // The second absent tick forgets the app, so the reinstall counts as new.
        tick()
        install("com.game")
        tick()
        assertTrue(quarantined("com.game"))
    }
}
