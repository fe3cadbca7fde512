/*
 * Maps a wire command to a typed Command by its type name, ignoring case and surrounding spaces,
 * and keeps the id throughout. Only set_volume reads args. Any unrecognised type becomes Unknown
 * instead of throwing.
 */
package com.belvitra.shashatna.player.command

import com.belvitra.shashatna.player.api.model.CommandDto
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

object CommandParser {
    fun parse(dto: CommandDto): Command {
        val id = dto.id
        return when (dto.type.trim().lowercase()) {
            "reload" -> Command.Reload(id)
            "restart_app" -> Command.RestartApp(id)
            "reboot" -> Command.Reboot(id)
            "update_app" -> Command.UpdateApp(id)
            "clear_cache" -> Command.ClearCache(id)
            "screenshot" -> Command.Screenshot(id)
            "screen_on" -> Command.ScreenOn(id)
            "screen_off" -> Command.ScreenOff(id)
            "set_volume" -> {
                // Accepts a JSON number or a numeric string under volume or level. If both keys
                // are present, volume wins.
                val v = (dto.args?.get("volume") ?: dto.args?.get("level"))
                    ?.let { (it as? JsonPrimitive)?.doubleOrNull ?: (it as? JsonPrimitive)?.contentOrNull?.trim()?.toDoubleOrNull() }
                // NaN is rejected. Fractions truncate, so 55.9 becomes 55, and 150 clamps to 100.
                if (v == null || v.isNaN()) Command.Invalid(id, dto.type, "args.volume missing")
                else Command.SetVolume(id, v.toInt().coerceIn(0, 100))
            }
            else -> Command.Unknown(id, dto.type)
        }
    }
}
