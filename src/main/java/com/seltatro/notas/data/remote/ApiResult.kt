/*
 * Models each remote call outcome as a sealed subtype, so a when over ApiResult can be exhaustive.
 */
package com.seltatro.notas.data.remote

/**
 * Result type for remote API calls.
 */
sealed class ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>()
    /**
     * Nothing plus out T lets this fit any ApiResult<T>.
     */
    data class Conflict(val serverHash: String) : ApiResult<Nothing>()
    data object NotFound : ApiResult<Nothing>()
    data object Unauthorized : ApiResult<Nothing>()
    data class Server(val code: Int, val message: String) : ApiResult<Nothing>()
    data class Network(val message: String) : ApiResult<Nothing>()
}
