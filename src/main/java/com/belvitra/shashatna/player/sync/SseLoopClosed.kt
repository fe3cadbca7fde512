package com.belvitra.shashatna.player.sync

import com.belvitra.shashatna.player.api.PushEvent

/** A closed stream maps to no event. */
private suspend fun sseLoopClosed(ev: PushEvent.Closed): PushEvent? = null
