package com.seltatro.notas.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Category entry from the remote API. parent defaults to "".
 */
@Serializable
data class CategoryDto(
    val id: String,
    val name: String,
    val parent: String = "",
    @SerialName("note_count") val noteCount: Int = 0,
    @SerialName("has_child") val hasChild: Boolean = false,
)
