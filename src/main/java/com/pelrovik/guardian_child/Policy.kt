package com.pelrovik.guardian_child

import org.json.JSONObject

/**
 * Parent-set policy for the child device: bedtime window, overall and per-app
 * daily caps, app blocklist, immediate lock/unlock and related settings.
 * Bedtime and focus times are minutes-of-day.
 */
data class Policy(
    val bedtimeEnabled: Boolean = false,
    val bedtimeStartMinute: Int = 1260,   // 21:00
    val bedtimeEndMinute: Int = 420,      // 07:00
    val overallDailyLimitMinutes: Int = 0,
    val appDailyLimitMinutes: Map<String, Int> = emptyMap(),
    val blockedPackages: Set<String> = emptySet(),
    val blockedContentCategories: Set<String> = emptySet(),
    val lockedUntilEpochMs: Long = 0L,
    val grantedUntilEpochMs: Long = 0L,
    val screenshotIntervalSeconds: Int = 20,
    // Parent-triggered "capture now" request time.
    val captureNowEpochMs: Long = 0L,
    // Parent-triggered check-in request time.
    val checkinRequestedAtEpochMs: Long = 0L,
    // Epoch ms a parent asked for a call.
    val callRequestEpochMs: Long = 0L,
    val learningPackages: Set<String> = emptySet(),
    // Manual focus ("Focus now") is active until this time.
    val focusUntilEpochMs: Long = 0L,
    // Recurring daily focus window (minutes-of-day), same window semantics as
    // bedtime (`inWindow`).
    val focusScheduleEnabled: Boolean = false,
    val focusScheduleStartMinute: Int = 16 * 60,   // 16:00
    val focusScheduleEndMinute: Int = 17 * 60,     // 17:00
    val parentNoteAtEpochMs: Long = 0L,
    val wellbeingNudgesEnabled: Boolean = true,
    val wellbeingNudgeMinutes: Int = 45,
    val greenTimeEnabled: Boolean = false,
    val greenTimeHomeGeofenceId: String = "",
    val greenTimeRatioPercent: Int = 100,
    val greenTimeDailyCapMinutes: Int = 60,
    val lowBatteryAlertsEnabled: Boolean = true,
    val lowBatteryThreshold: Int = 15,
    val safeZoneExitAlertsEnabled: Boolean = false,
    // Opt-in: off by default.
    val newAppQuarantineEnabled: Boolean = false,
    // Packages a parent has approved under new-app quarantine.
    val approvedPackages: Set<String> = emptySet(),
    // Per-ISO-weekday overall caps, 1=Mon..7=Sun. A key here replaces the
    // overall base for that day; absent → use the base.
    val dayLimitOverrides: Map<Int, Int> = emptyMap(),
    // Blocked domains, lowercased on import.
    val blockedDomains: Set<String> = emptySet(),
    // Bedtime wind-down is on by default.
    val windDownEnabled: Boolean = true,
) {
    // Is the given minute of day inside the bedtime window?
    fun isBedtimeAt(minuteOfDay: Int): Boolean =
        inWindow(bedtimeEnabled, bedtimeStartMinute, bedtimeEndMinute, minuteOfDay)

    // Focus is on if EITHER a manual bypass (parent "Focus now") is active OR
    // the recurring daily schedule window says so.
    fun isFocusActiveAt(nowEpochMs: Long, minuteOfDay: Int): Boolean =
        focusUntilEpochMs > nowEpochMs ||
            inWindow(
                focusScheduleEnabled,
                focusScheduleStartMinute,
                focusScheduleEndMinute,
                minuteOfDay,
            )

    // Learning apps: the policy's own list plus the built-in allowlist.
    fun isLearning(pkg: String): Boolean =
        pkg in learningPackages || pkg in Guardian.LEARNING_ALLOWLIST

    // Today's overall cap by ISO weekday; absent key → the overall base.
    fun effectiveOverallLimit(isoWeekday: Int): Int =
        dayLimitOverrides[isoWeekday] ?: overallDailyLimitMinutes

    // Exact match or subdomain of a blocked domain.
    fun isDomainBlocked(domain: String): Boolean {
        // Only lowercasing is applied. Surrounding whitespace or a trailing dot is not removed
        // before matching.
        val d = domain.lowercase()
        // The dot prefix keeps look-alike names from matching: with "example.com" blocked,
        // "ads.example.com" matches and "badexample.com" does not. Stored entries are already
        // lowercased by fromJson, so only the query is lowercased here.
        return blockedDomains.any { d == it || d.endsWith(".$it") }
    }

    // The end minute is exclusive. For 1260..420, 23:30 (1410) and 06:59 (419) are inside and
    // 07:00 (420) is not; for 960..1020, minute 1020 is already outside.
    private fun inWindow(enabled: Boolean, start: Int, end: Int, now: Int): Boolean {
        // Equal start and end count as no window, never as all day: 1260..1260 is never bedtime,
        // even when enabled.
        if (!enabled || start == end) return false // empty window
        return if (start < end) now in start until end
        else now >= start || now < end // wraps midnight
    }

    companion object {
        private fun JSONObject.stringSet(key: String): Set<String> {
            val set = mutableSetOf<String>()
            // A missing or non-array key gives an empty set. Entries are read with optString, so
            // non-string entries become strings and null entries become empty strings; duplicates
            // collapse in the set.
            val arr = optJSONArray(key) ?: return set
            for (i in 0 until arr.length()) set.add(arr.optString(i))
            return set
        }

        /**
         * Every field falls back to the same default as the constructor when its key is absent, so
         * an empty object yields Policy(). Values are taken as given, with no range checks on
         * minutes, percentages or thresholds.
         */
        fun fromJson(o: JSONObject): Policy {
            val caps = mutableMapOf<String, Int>()
            val capsObj = o.optJSONObject("appDailyLimitMinutes")
            // A missing or non-object "appDailyLimitMinutes" leaves the map empty. A non-numeric
            // cap reads as 0.
            capsObj?.keys()?.forEach { pkg -> caps[pkg] = capsObj.optInt(pkg, 0) }

            // appDailyLimitMinutes and dayLimitOverrides are handed over as the mutable maps built
            // here; no other reference to them is kept after this call.
            return Policy(
                bedtimeEnabled = o.optBoolean("bedtimeEnabled", false),
                bedtimeStartMinute = o.optInt("bedtimeStartMinute", 1260),
                bedtimeEndMinute = o.optInt("bedtimeEndMinute", 420),
                overallDailyLimitMinutes = o.optInt("overallDailyLimitMinutes", 0),
                appDailyLimitMinutes = caps,
                blockedPackages = o.stringSet("blockedPackages"),
                blockedContentCategories = o.stringSet("blockedContentCategories"),
                learningPackages = o.stringSet("learningPackages"),
                lockedUntilEpochMs = o.optLong("lockedUntilEpochMs", 0L),
                grantedUntilEpochMs = o.optLong("grantedUntilEpochMs", 0L),
                screenshotIntervalSeconds = o.optInt("screenshotIntervalSeconds", 20),
                captureNowEpochMs = o.optLong("captureNowEpochMs", 0L),
                checkinRequestedAtEpochMs = o.optLong("checkinRequestedAtEpochMs", 0L),
                callRequestEpochMs = o.optLong("callRequestEpochMs", 0L),
                focusUntilEpochMs = o.optLong("focusUntilEpochMs", 0L),
                focusScheduleEnabled = o.optBoolean("focusScheduleEnabled", false),
                focusScheduleStartMinute = o.optInt("focusScheduleStartMinute", 16 * 60),
                focusScheduleEndMinute = o.optInt("focusScheduleEndMinute", 17 * 60),
                parentNoteAtEpochMs = o.optLong("parentNoteAtEpochMs", 0L),
                wellbeingNudgesEnabled = o.optBoolean("wellbeingNudgesEnabled", true),
                wellbeingNudgeMinutes = o.optInt("wellbeingNudgeMinutes", 45),
                greenTimeEnabled = o.optBoolean("greenTimeEnabled", false),
                greenTimeHomeGeofenceId = o.optString("greenTimeHomeGeofenceId", ""),
                greenTimeRatioPercent = o.optInt("greenTimeRatioPercent", 100),
                greenTimeDailyCapMinutes = o.optInt("greenTimeDailyCapMinutes", 60),
                lowBatteryAlertsEnabled = o.optBoolean("lowBatteryAlertsEnabled", true),
                lowBatteryThreshold = o.optInt("lowBatteryThreshold", 15),
                safeZoneExitAlertsEnabled = o.optBoolean("safeZoneExitAlertsEnabled", false),
                newAppQuarantineEnabled = o.optBoolean("newAppQuarantineEnabled", false),
                approvedPackages = o.stringSet("approvedPackages"),
                dayLimitOverrides = mutableMapOf<Int, Int>().apply {
                    // Same fallback as the per-app caps: a missing object leaves the overrides
                    // empty, so every day uses overallDailyLimitMinutes.
                    o.optJSONObject("dayLimitOverrides")?.let { obj ->
                        obj.keys().forEach { key ->
                            key.toIntOrNull()?.let { day -> put(day, obj.optInt(key, 0)) }
                        }
                    }
                },
                blockedDomains = o.stringSet("blockedDomains")
                    .map { it.lowercase() }.toSet(),
                windDownEnabled = o.optBoolean("windDownEnabled", true),
            )
        }
    }
}
