package com.pelrovik.guardian_child

/** Why something is being blocked (or allowed). */
data class BlockDecision(val block: Boolean, val reason: String) {
    companion object {
        /**
         * Shared "not blocked" value. Its reason is empty.
         */
        val allow = BlockDecision(false, "")
    }
}
