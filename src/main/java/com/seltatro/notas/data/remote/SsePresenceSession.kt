/*
 * Entry of SseEventDto.sessions: session must appear in the JSON, while a missing notes decodes as
 * null.
 */
package com.seltatro.notas.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class SsePresenceSession(
    val session: String,
    val notes: List<String>? = null
)
