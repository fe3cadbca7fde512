package com.belvitra.shashatna.player.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CompletableDeferred

// Suspends until the current video signals that it has ended.
internal suspend fun MutableState<CompletableDeferred<Unit>>.awaitVideoEnded() =
    value.await()
