/*
 * Models one server-sent event decoded with kotlinx.serialization, nesting SsePresenceSession
 * entries.
 */
package com.seltatro.notas.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let JSON lacking any key still decode, as empty, false or null.
 */
@Serializable
data class SseEventDto(
    val type: String = "",
    @SerialName("note_id") val noteId: String = "",
    val hash: String = "",
    val title: String = "",
    val author: String = "",
    val session: String = "",
    val deleted: Boolean = false,
    val sessions: List<SsePresenceSession>? = null
)
