/*
 * Synchronized duplicate filter that remembers recent ids in insertion order and evicts the oldest
 * once capacity is exceeded.
 */
package com.belvitra.shashatna.player.command

class RecentIds(private val capacity: Int = 256) {
    private val ids = LinkedHashSet<String>()
    @Synchronized fun firstTime(id: String): Boolean {
        if (ids.contains(id)) return false
        ids.add(id); if (ids.size > capacity) ids.remove(ids.first()); return true
    }
}
