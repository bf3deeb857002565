package com.pelrovik.guardian_child

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.util.concurrent.TimeUnit

/** Installs [pkg] with a launcher activity, as the child installing an app would. */
fun installLauncherApp(context: Context, pkg: String) {
    val component = ComponentName(pkg, "$pkg.MainActivity")
    val pm = shadowOf(context.packageManager)
    pm.addActivityIfNotPresent(component)
    // The MAIN/LAUNCHER filter is what makes the app a launcher app, the kind quarantine counts.
    pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/** Records [minutes] of today's foreground use of [pkg], as Android's usage stats would. */
fun recordUsage(context: Context, pkg: String, minutes: Long, now: Long = System.currentTimeMillis()) {
    // A daily bucket stamped at [now], so the service's query from local midnight finds it.
    shadowOf(context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager).addUsageStats(
        UsageStatsManager.INTERVAL_DAILY,
        UsageStatsBuilder.newBuilder().setPackageName(pkg).setTotalTimeInForeground(minutes * 60_000)
            .setFirstTimeStamp(now).setLastTimeStamp(now).build(),
    )
}

/** The block overlays on the window manager. */
fun overlays(context: Context): List<OverlayView> =
    Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE)).views
        .filterIsInstance<OverlayView>()

/** The text of the block overlay on the window manager, or null when none is shown. */
fun overlayText(context: Context): String? =
    overlays(context).firstOrNull()?.let { (it.getChildAt(0) as TextView).text.toString() }

/** Puts [pkg] in front, as Android's usage events tell it, and lets the service run one tick. */
fun bringToFront(context: Context, pkg: String) {
    @Suppress("DEPRECATION")
    shadowOf(context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        .addEvent(pkg, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND)
    // Advancing the clock by one tick runs the ticker once, and the tick picks up the event just
    // added.
    shadowOf(Looper.getMainLooper()).idleFor(GuardianService.TICK_MS, TimeUnit.MILLISECONDS)
}

/**
 * The start command: plays the host's part (Android's and Flutter's) around GuardianService.
 * `mvn -B test -Dtest=GuardianRun -Dinstalled=… -Dpolicy=… -Dused=… -Dapps=…`
 */
@RunWith(RobolectricTestRunner::class)
class GuardianRun {
    /**
     * A comma-separated system property; blank entries are dropped, so an empty value gives an
     * empty list.
     */
    private fun list(name: String, default: String = "") =
        System.getProperty(name, default).split(',').map { it.trim() }.filter { it.isNotEmpty() }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        ShadowSettings.setCanDrawOverlays(true)
        // By default three launcher apps, which is the minimum quarantine needs before it records
        // a device.
        val installed = list("installed", "com.android.launcher3,com.android.chrome,com.android.settings").toMutableSet()
        installed.forEach { installLauncherApp(app, it) }
        val prefs = app.getSharedPreferences(Guardian.FLUTTER_PREFS, Context.MODE_PRIVATE)
        // Stored under the key readPolicy() reads; without it the default policy applies.
        System.getProperty("policy")?.let { prefs.edit().putString(Guardian.KEY_POLICY, it).commit() }
        for (entry in list("used")) {
            // Each entry is "pkg:minutes"; an entry without a colon throws here.
            val (pkg, minutes) = entry.split(':')
            recordUsage(app, pkg, minutes.toLong())
        }

        // create() posts the first tick and idle() runs it, which records the installed apps
        // before any new app arrives.
        Robolectric.buildService(GuardianService::class.java).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        for (pkg in list("apps")) {
            // add() is false for a package that is already installed, so it is not installed
            // twice.
            if (installed.add(pkg)) installLauncherApp(app, pkg)
            bringToFront(app, pkg)
            println("$pkg -> " + (overlayText(app) ?: "no overlay"))
        }
        // Sorted by key so that the output order is the same on every run.
        prefs.all.filterKeys { it.startsWith("flutter.gp_alq_") }.toSortedMap()
            .forEach { (key, value) -> println("alert $key: $value") }
    }
}
