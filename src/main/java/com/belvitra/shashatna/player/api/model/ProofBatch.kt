/*
 * Wraps a list of proof items as one serializable JSON object.
 */
package com.belvitra.shashatna.player.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ProofBatch(val items: List<ProofItem>)
