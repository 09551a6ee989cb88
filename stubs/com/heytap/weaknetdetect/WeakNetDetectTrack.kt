package com.heytap.weaknetdetect

/**
 * Stand-in for the maker's weak-network detection library (com.heytap.weaknetdetect): receives each
 * verdict as named figures; returns whether it was reported.
 */
interface WeakNetDetectTrack {
    fun detectResultTrack(trackMap: MutableMap<String, Double>): Boolean
}
