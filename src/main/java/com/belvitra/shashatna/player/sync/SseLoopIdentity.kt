/*
 * Returns each push event unchanged; nothing is dropped or mapped.
 */
package com.belvitra.shashatna.player.sync

import com.belvitra.shashatna.player.api.PushEvent

private suspend fun sseLoopIdentity(ev: PushEvent): PushEvent? = ev
