package com.belvitra.shashatna.player.api

/** Result of polling a pairing code. */
sealed interface PairPoll {
    /**
     * Not claimed yet; unlike Expired, the same code stays usable.
     */
    data object Pending : PairPoll

    /** The code is no longer usable — fetch a new one. */
    data object Expired : PairPoll

    /** Paired. */
    data class Claimed(val screenId: String, val token: String) : PairPoll
}
