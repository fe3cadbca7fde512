/*
 * Holds a command's outcome: a status, optional detail, an optional action to run after
 * acknowledgement, and a server-acknowledged flag.
 */
package com.belvitra.shashatna.player.command

data class AckResult(
    val status: AckStatus,
    val detail: String?,
    val afterAck: (() -> Unit)? = null,
    val serverAcked: Boolean = false,
)
