/*
 * Serializable request body for writing a note; kotlinx.serialization writes baseHash under the
 * key "base_hash".
 */
package com.seltatro.notas.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only title, format and content must be supplied; the other fields have defaults, with session
 * set to "android".
 */
@Serializable
data class NoteWriteDto(
    val title: String,
    val format: String,
    val categories: List<String> = emptyList(),
    val content: String,
    val author: String = "",
    val message: String = "",
    @SerialName("base_hash") val baseHash: String = "",
    val session: String = "android",
)
