package com.seltatro.notas.data.remote

import kotlinx.serialization.Serializable

/** Manifest entry of GET /api/notes: the pull compares hash with the local serverHash. */
@Serializable
data class NoteSummaryDto(
    val id: String,
    val title: String = "",
    val hash: String = "",
)
