package com.pelrovik.guardian_child

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import org.json.JSONObject

/**
 * Detect newly installed apps (not on the approved whitelist and not a
 * known device default) and quarantine them, queueing an alert so the parent
 * can decide whether to keep them.
 */
object AppQuarantine {

    /**
     * Packages are removed from this set once they have been absent for two ticks in a row, so a
     * later install of the same id counts as new again.
     */
    private const val KEY_KNOWN = "gp_known_apps"            // StringSet: every package seen so far
    private const val KEY_QUARANTINED = "gp_quarantined"      // StringSet: packages awaiting review
    /**
     * Holds the packages that were in the known set but absent on the previous tick. A second
     * absent tick confirms the removal.
     */
    private const val KEY_MISSING = "gp_known_missing"        // StringSet: known pkgs currently absent

    /**
     * Suffix that keeps alert keys distinct when several are written in the same millisecond. It
     * is in memory only and restarts at 0 with the process.
     */
    private var alqSeq = 0

    /** True if this package is currently quarantined on this device. */
    fun isQuarantined(context: Context, pkg: String): Boolean {
        // A missing set and a stored null both read as "not quarantined".
        val p = context.getSharedPreferences(Guardian.FLUTTER_PREFS, Context.MODE_PRIVATE)
        val q = p.getStringSet(KEY_QUARANTINED, emptySet()) ?: emptySet()
        return q.contains(pkg)
    }

    /** Compare the currently-installed launchable apps to what we've seen before.
     *  Newly seen, non-approved, non-system apps get quarantined + a parent alert. */
    @Suppress("UNUSED_PARAMETER")
    fun tick(
        context: Context,
        policy: Policy,
        url: String,
        key: String,
        childId: String,
        deviceId: String,
    ) {
        // Only apps with a launcher activity are compared, so packages without one are never
        // quarantined.
        val p = context.getSharedPreferences(Guardian.FLUTTER_PREFS, Context.MODE_PRIVATE)
        val pm = context.packageManager
        val current = LinkedHashSet<String>()
        val probe = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        for (ri in pm.queryIntentActivities(probe, 0)) {
            current.add(ri.activityInfo.packageName)
        }
        // Too few launcher entries to trust the list; skip this round.
        if (current.size < 3) return

        // First run: every app currently present is taken as existing, and nothing is quarantined
        // or alerted.
        val known = p.getStringSet(KEY_KNOWN, null)
        if (known == null) {
            p.edit().putStringSet(KEY_KNOWN, current).apply()
            return
        }
        // The pruned set is written back only when something changed (dirty).
        val quarantined = (p.getStringSet(KEY_QUARANTINED, emptySet()) ?: emptySet()).toMutableSet()
        var dirty = false

        // Prune: a quarantined app that's gone or newly approved is no longer awaiting review.
        val stale = quarantined.filter { pkg ->
            pkg in policy.approvedPackages || pkg !in current
        }
        if (stale.isNotEmpty()) { quarantined.removeAll(stale.toSet()); dirty = true }

        // Uninstall-aware dedup: a package that stays absent from the device leaves the "known" set, so a later
        // reinstall of that same id counts as NEW (and re-quarantines/re-alerts).
        val nextKnown = HashSet(known)
        val missing = p.getStringSet(KEY_MISSING, emptySet()) ?: emptySet()
        // Packages absent only since this tick are merely recorded in KEY_MISSING. Packages
        // already in KEY_MISSING and still absent are dropped from known. Example: X is removed.
        // On tick 1, absent={X} and missing={} is stored as {X}. On tick 2, X is still absent and
        // in missing, so X leaves known and missing becomes {}. On tick 3, X is back and counts as
        // fresh.
        val absent = known.filter { it !in current }.toSet()
        val reinstalled = absent.intersect(missing)
        if (reinstalled.isNotEmpty()) { nextKnown.removeAll(reinstalled) }
        p.edit().putStringSet(KEY_MISSING, absent - reinstalled).apply()

        // Fresh packages join known even when quarantine is off or they are exempt, so they are
        // never reconsidered later.
        val fresh = current.filter { it !in nextKnown }
        for (pkg in fresh) {
            nextKnown.add(pkg)
            if (!policy.newAppQuarantineEnabled) continue
            if (pkg in policy.approvedPackages || pkg in Guardian.ALLOWLIST) continue
            try {
                val ai = pm.getApplicationInfo(pkg, 0)
                // System and updated-system apps are exempt. If the info lookup fails, the app
                // falls through and is quarantined.
                if (ai.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) continue
            } catch (_: Exception) {}

            quarantined.add(pkg)
            dirty = true
            // The package name is used as the label if the label can't be read.
            val label = try {
                pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
            } catch (_: Exception) { pkg }
            val event = JSONObject().put("p_child", childId).put("p_device", deviceId)
                .put("p_type", "new_app")
                .put("p_message", "$pkg|$label")
                .put("p_lat", JSONObject.NULL).put("p_lng", JSONObject.NULL)
            // The "flutter." prefix lets the Flutter side read this key through
            // shared_preferences. The timestamp plus sequence number keeps each alert under its
            // own key.
            p.edit().putString("flutter.gp_alq_"
                    + System.currentTimeMillis() + "_q" + alqSeq++, event.toString()).apply()
        }
        if (nextKnown != known) p.edit().putStringSet(KEY_KNOWN, nextKnown).apply()
        if (dirty) p.edit().putStringSet(KEY_QUARANTINED, quarantined).apply()
    }
}
