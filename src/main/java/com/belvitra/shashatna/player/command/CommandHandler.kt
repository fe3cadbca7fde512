/*
 * Contract for running one parsed command and reporting its acknowledgement result.
 */
package com.belvitra.shashatna.player.command

interface CommandHandler { suspend fun execute(command: Command): AckResult }
