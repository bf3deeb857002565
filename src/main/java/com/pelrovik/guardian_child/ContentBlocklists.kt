/*
 * Maps an app package or a web domain to one of three category strings ("adult", "dating",
 * "gambling"), or to null when it is in no list. The isBlocked methods then check that category
 * against the caller's set of blocked categories. Packages must match a list entry exactly.
 * Domains are lowercased first and match either an entry itself or any subdomain of it. The first
 * list that matches decides the category, and reasonFor turns that category into text shown to the
 * child.
 */
package com.pelrovik.guardian_child

import java.util.Locale

/** Dating / gambling / adult blocklists. Domains match the
 *  domain and its subdomains. */
object ContentBlocklists {

    private val adultApps = setOf(
        "com.onlyfans.onlyfans", "com.pornhubapp", "com.ph.app",
        "com.xvideos.android", "com.xhamster.app", "com.stripchat.app",
        "com.chaturbate.app", "sex.app",
    )
    private val datingApps = setOf(
        "com.tinder", "com.bumble.app", "com.grindrapp.android",
        "com.okcupid.okcupid", "com.pof.android", "com.match.matchmobile",
        "co.hinge.app", "com.badoo.mobile", "com.ftw_and_co.happn",
        "com.p1.mobile.putong", "com.skout.android", "com.taggedapp",
        "com.myyearbook.m", "com.zoosk.zoosk", "com.adam4adamradar",
        "com.wildec.meet24", "com.hily.app",
    )
    private val gamblingApps = setOf(
        "com.draftkings.sportsbook", "com.fanduel.sportsbook", "com.bet365.app",
        "com.williamhill.us.nj.sports", "com.pokerstars.gaming",
        "com.betway.casino", "com.stake.app", "com.888casino.android",
    )

    private val adultDomains = setOf(
        "pornhub.com", "xvideos.com", "xnxx.com", "xhamster.com", "redtube.com",
        "youporn.com", "spankbang.com", "onlyfans.com", "chaturbate.com",
        "brazzers.com", "tube8.com", "porn.com", "youjizz.com", "tnaflix.com",
        "eporner.com", "nhentai.net", "hentaihaven.xxx", "rule34.xxx",
        "e-hentai.org", "motherless.com", "thumbzilla.com", "hqporner.com",
        "txxx.com", "hclips.com", "upornia.com", "gotporn.com", "porntrex.com",
        "4tube.com", "sex.com", "livejasmin.com", "stripchat.com",
        "bongacams.com", "cam4.com", "myfreecams.com", "fetlife.com",
        "clips4sale.com", "manyvids.com", "fapello.com", "pornhd.com",
        "beeg.com", "drtuber.com", "sunporno.com", "porn300.com",
        "xmoviesforyou.com",
    )
    private val datingDomains = setOf(
        "tinder.com", "bumble.com", "grindr.com", "okcupid.com", "pof.com",
        "match.com", "hinge.co", "badoo.com", "happn.com", "zoosk.com",
        "meetme.com", "plentyoffish.com", "tantanapp.com",
        "adultfriendfinder.com", "ashleymadison.com", "seeking.com",
        "adam4adam.com", "skout.com",
    )
    private val gamblingDomains = setOf(
        "bet365.com", "williamhill.com", "pokerstars.com", "draftkings.com",
        "fanduel.com", "betway.com", "888casino.com", "bovada.lv",
        "stake.com", "roobet.com", "betfair.com", "ladbrokes.com",
        "unibet.com", "paddypower.com", "casino.com", "888poker.com",
        "pokerstars.net",
    )

    // ── apps ────────────────────────────────────────────────────────────
    fun categoryForApp(pkg: String): String? = when {
        adultApps.contains(pkg) -> "adult"
        datingApps.contains(pkg) -> "dating"
        gamblingApps.contains(pkg) -> "gambling"
        else -> null
    }

    /**
     * An unlisted package has a null category and returns false here, whatever blockedCategories
     * holds.
     */
    fun isBlockedApp(pkg: String, blockedCategories: Set<String>): Boolean {
        val cat = categoryForApp(pkg) ?: return false
        return blockedCategories.contains(cat)
    }

    // ── domains ─────────────────────────────────────────────────────────
    fun categoryForDomain(rawDomain: String): String? {
        // Locale.US keeps the lowercasing from using locale-specific rules such as the Turkish
        // dotted and dotless i. Only the input is lowercased, because the entries are already
        // lowercase.
        val d = rawDomain.lowercase(Locale.US)
        return when {
            // The lists are checked in this order, so a domain found in more than one list gets
            // the first category.
            matches(d, adultDomains) -> "adult"
            matches(d, datingDomains) -> "dating"
            matches(d, gamblingDomains) -> "gambling"
            else -> null
        }
    }

    /**
     * The domain may be in any case; categoryForDomain lowercases it.
     */
    fun isBlockedDomain(domain: String, blockedCategories: Set<String>): Boolean {
        val cat = categoryForDomain(domain) ?: return false
        return blockedCategories.contains(cat)
    }

    private fun matches(domain: String, set: Set<String>): Boolean {
        // Exact membership is a hash lookup; the loop below is a linear scan only for subdomains.
        if (set.contains(domain)) return true
        for (entry in set) {
            if (domain.endsWith(".$entry")) return true
        }
        return false
    }

    /**
     * Any category outside the three known ones gets the generic message.
     */
    fun reasonFor(category: String): String = when (category) {
        "adult" -> "Blocked: adult content"
        "dating" -> "Blocked: dating app or site"
        "gambling" -> "Blocked: gambling content"
        else -> "Blocked for your safety"
    }
}
