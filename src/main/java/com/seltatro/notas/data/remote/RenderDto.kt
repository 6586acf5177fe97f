/*
 * Holds rendered HTML; a missing html field decodes as an empty string.
 */
package com.seltatro.notas.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class RenderDto(val html: String = "")
