package com.seltatro.notas.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Body of a 409 answer: the note's current hash on the server. */
@Serializable
data class ConflictDto(@SerialName("server_hash") val serverHash: String = "")
