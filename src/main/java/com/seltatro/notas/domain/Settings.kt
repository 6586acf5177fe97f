/*
 * Holds sync connection settings; configured needs non-blank server URL and token.
 */
package com.seltatro.notas.domain

data class Settings(
    val serverUrl: String = "",
    val token: String = "",
    val author: String = "android",
) {
    val configured: Boolean get() = serverUrl.isNotBlank() && token.isNotBlank()
}
