/*
 * Models each player command as a data class under one sealed interface, so a `when` over Command
 * can be exhaustive, and every variant carries an id.
 */
package com.belvitra.shashatna.player.command

sealed interface Command {

    data class Reload(val id: String) : Command
    data class ScreenOn(val id: String) : Command
    data class ScreenOff(val id: String) : Command
    data class RestartApp(val id: String) : Command
    data class ClearCache(val id: String) : Command
    data class SetVolume(val id: String, val volume: Int) : Command
    data class Reboot(val id: String) : Command
    data class Screenshot(val id: String) : Command
    data class UpdateApp(val id: String) : Command

    data class Unknown(val id: String, val type: String) : Command

    /**
     * The reason defaults to the missing-volume message, so any other failure must pass its own
     * reason.
     */
    data class Invalid(
        val id: String,
        val type: String,
        val reason: String = "args.volume missing",
    ) : Command
}
