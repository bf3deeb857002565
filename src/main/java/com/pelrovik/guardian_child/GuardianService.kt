/*
 * Runs as a foreground service that, every TICK_MS on the main thread, rereads the parent's
 * policy, lets AppQuarantine update its state, finds the app in front from usage events, and shows
 * or hides BlockOverlay according to decide. decide holds the order of the rules and can be called
 * on its own with a fixed time. lastTickAt and foregroundPkg carry state from one tick to the
 * next. onCreate sets lastTickAt and creates the overlay before it posts the first tick, and
 * onDestroy removes the ticker before it hides the overlay.
 */
package com.pelrovik.guardian_child

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.util.Calendar

/**
 * Foreground service that applies the parent's policy to the app in front: every tick it reads the
 * policy, runs new-app quarantine, finds the foreground app and shows or hides the block overlay.
 */
class GuardianService : Service() {

    companion object {
        /**
         * Delay between ticks in milliseconds, so policy changes and a new app in front take
         * effect about this long after they happen.
         */
        const val TICK_MS = 2000L
    }

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var overlay: BlockOverlay
    private val usageStats by lazy { getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager }
    /**
     * Start of the next event query: each tick reads from here to now and then moves it to now, so
     * no event is read twice.
     */
    private var lastTickAt = 0L
    // The app in front, kept from tick to tick until another foreground event comes.
    private var foregroundPkg: String? = null

    private val ticker = object : Runnable {
        override fun run() {
            tick()
            handler.postDelayed(this, TICK_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(Guardian.NOTIF_CHANNEL_ID, "Guardian", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, Guardian.NOTIF_CHANNEL_ID)
        } else @Suppress("DEPRECATION") Notification.Builder(this)
        startForeground(
            Guardian.NOTIF_ID,
            builder.setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("Guardian is on")
                .setOngoing(true)
                .build(),
        )
        overlay = BlockOverlay(this)
        // Events from before creation are never read, so the overlay stays hidden until some app
        // comes to the front.
        lastTickAt = System.currentTimeMillis()
        handler.post(ticker)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The ticker is removed first so that no pending tick can show the overlay again after it
        // is hidden.
        handler.removeCallbacks(ticker)
        overlay.hide()
        super.onDestroy()
    }

    private fun tick() {
        val policy = Guardian.readPolicy(this)
        val p = getSharedPreferences(Guardian.FLUTTER_PREFS, Context.MODE_PRIVATE)
        // Quarantine runs before decide, so an app quarantined on this tick is already blocked
        // below. Missing prefs values are passed as empty strings.
        AppQuarantine.tick(
            this, policy,
            p.getString("flutter.gp_url", "") ?: "",
            p.getString("flutter.gp_key", "") ?: "",
            p.getString("flutter.gp_child_id", "") ?: "",
            p.getString("flutter.gp_device_id", "") ?: "",
        )

        val now = System.currentTimeMillis()
        val events = usageStats.queryEvents(lastTickAt, now)
        val event = UsageEvents.Event()
        while (events.hasNextEvent()) {
            // One Event object is reused for every read. If several apps came forward since the
            // last tick, the last one wins.
            events.getNextEvent(event)
            // MOVE_TO_FOREGROUND has the same value as ACTIVITY_RESUMED.
            @Suppress("DEPRECATION")
            if (event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND) foregroundPkg = event.packageName
        }
        lastTickAt = now

        val pkg = foregroundPkg ?: return overlay.hide()
        val decision = decide(pkg, policy, now)
        if (decision.block) {
            overlay.show(decision.reason) {
                overlay.hide()
                // NEW_TASK is needed to start an activity from a service. If the blocked app is
                // still in front, the next tick shows the overlay again.
                startActivity(
                    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        } else {
            overlay.hide()
        }
    }

    /** What the policy says about [pkg] at [now]; the first rule that matches wins. */
    fun decide(pkg: String, policy: Policy, now: Long): BlockDecision {
        if (pkg in Guardian.ALLOWLIST) return BlockDecision.allow
        if (policy.lockedUntilEpochMs > now) return BlockDecision(true, "Blocked: your parent locked the device")
        if (pkg in policy.blockedPackages) return BlockDecision(true, "Blocked by your parent")
        if (ContentBlocklists.isBlockedApp(pkg, policy.blockedContentCategories)) {
            // The !! relies on isBlockedApp returning true only for a package that has a category.
            return BlockDecision(true, ContentBlocklists.reasonFor(ContentBlocklists.categoryForApp(pkg)!!))
        }
        if (AppQuarantine.isQuarantined(this, pkg)) {
            return BlockDecision(true, "Blocked: new app waiting for your parent's approval")
        }
        // A parent's grant lifts the time rules below, not the blocks above.
        if (policy.grantedUntilEpochMs > now) return BlockDecision.allow

        val cal = Calendar.getInstance().apply { timeInMillis = now }
        // Local minute of the day, from 0 to 1439: 22:30 gives 22 * 60 + 30 = 1350.
        val minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        if (policy.isBedtimeAt(minute)) return BlockDecision(true, "Blocked: it's bedtime")
        if (policy.isFocusActiveAt(now, minute) && !policy.isLearning(pkg)) {
            return BlockDecision(true, "Blocked: focus time, learning apps only")
        }

        val appCap = policy.appDailyLimitMinutes[pkg] ?: 0
        // Calendar counts Sunday as 1; ISO counts Monday as 1 and Sunday as 7.
        val isoWeekday = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
        // Saturday is 7 in Calendar and gives (7 + 5) % 7 + 1 = 6. An override for that day
        // replaces the overall limit.
        val overallCap = policy.effectiveOverallLimit(isoWeekday)
        // Without a cap there is no need to read the usage stats on this tick.
        if (appCap <= 0 && overallCap <= 0) return BlockDecision.allow

        // Today's foreground time per package, from local midnight to now.
        val midnight = (cal.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // Entries for the same package are added together, and orEmpty treats a null result as no
        // usage.
        val used = HashMap<String, Long>()
        for (s in usageStats.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, midnight, now).orEmpty()) {
            used[s.packageName] = (used[s.packageName] ?: 0L) + s.totalTimeInForeground
        }
        // A 30-minute cap is 1,800,000 ms, and reaching it exactly already blocks.
        if (appCap > 0 && (used[pkg] ?: 0L) >= appCap * 60_000L) {
            return BlockDecision(true, "Blocked: today's limit for this app is used up")
        }
        // Allowlisted packages do not count toward screen time.
        val total = used.filterKeys { it !in Guardian.ALLOWLIST }.values.sum()
        if (overallCap > 0 && total >= overallCap * 60_000L) {
            return BlockDecision(true, "Blocked: today's screen time is used up")
        }
        return BlockDecision.allow
    }
}
