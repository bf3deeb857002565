/*
 * Holds the constants the child app shares: the platform channel name, the preference file names
 * and keys, the notification id and channel, and the allowlist, browser and learning-app package
 * sets. readPolicy loads the parent-set Policy from the Flutter preferences file. When no stored
 * value exists, or it cannot be parsed, readPolicy falls back to a default Policy().
 */
package com.pelrovik.guardian_child

import android.content.Context
import org.json.JSONObject

/** Shared constants + defaults. */
object Guardian {

    /**
     * Flutter platform channel name; the Dart side must use the identical string for calls to
     * connect.
     */
    const val METHOD_CHANNEL = "com.pelrovik.guardian/methods"
    /**
     * The Flutter shared_preferences plugin writes into this file and prefixes every key with
     * "flutter.", which is why KEY_POLICY and other keys carry that prefix.
     */
    const val FLUTTER_PREFS = "FlutterSharedPreferences"
    const val WEB_PREFS = "guardian_web"

    /** Flutter shared-prefs key holding the serialized parent-set Policy JSON. */
    const val KEY_POLICY = "flutter.gp_policy"

    const val NOTIF_ID = 4201
    const val NOTIF_CHANNEL_ID = "guardian_service"

    /** System and launcher packages that are always allowed. */
    val ALLOWLIST = setOf(
        "com.pelrovik.guardian_child",
        "com.android.settings",
        "com.android.dialer",
        "com.google.android.dialer",
        "com.android.phone",
        "com.android.systemui",
        "com.android.emergency",
        // Launchers / HOME.
        "com.google.android.apps.nexuslauncher",
        "com.android.launcher",
        "com.android.launcher3",
    )

    /** Browser packages. */
    val BROWSERS = setOf(
        "com.android.chrome",
        "com.chrome.beta",
        "org.mozilla.firefox",
        "com.microsoft.emmx",
        "com.brave.browser",
        "com.opera.browser",
        "com.sec.android.app.sbrowser",
    )

    /** Known learning apps. */
    val LEARNING_ALLOWLIST = setOf(
        "org.khankids.android", "org.khanacademy.android", "com.duolingo",
        "com.duolingo.literacy", "com.prodigygame.prodigy",
        "org.scratchjr.android", "com.getepic.Epic", "com.vooks",
        "air.com.starfall.ltr", "org.pbskids.gamesapp", "com.enuma.todomath",
        "com.google.android.apps.seekh", "com.cateater.stopmotionstudio",
        "com.canva.editor", "com.doodlejoy.studio.kidsdoojoy",
        "com.gamestar.pianoperfect", "com.kahoot.numbers", "com.kahoot.bignumbers",
        "com.avokiddo.games.thinkrolls", "org.codespark.thefoos",
        "is.radiantgames.boxisland", "com.google.android.apps.classroom",
        "com.ertiqa.lamsa", "com.ibdaakids.abjadiyat", "com.asafeer.school",
        "com.eduapp4syria.feedthemonsterArabic", "org.eduapp4syria.antura",
        "com.madeinme.mebooksunity", "com.alphazed.amal",
        "air.ltm.Ireadarabic", "com.nafham.education", "com.base.octucode",
    )

    /** Read the parent-set policy (or the default policy). */
    fun readPolicy(context: Context): Policy {
        // When the key is missing, the default Policy is returned without any parsing.
        val raw = context
            .getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)
            .getString(KEY_POLICY, null) ?: return Policy()
        // Any exception from building the JSONObject or from Policy.fromJson gives the default
        // Policy instead of propagating. A corrupt stored value therefore behaves like having
        // none.
        return try {
            Policy.fromJson(JSONObject(raw))
        } catch (_: Exception) {
            Policy()
        }
    }
}
