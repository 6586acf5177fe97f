/*
 * Six possible results of a sync round: Success carries push, pull and conflict counts, three
 * failure kinds carry a message, and two carry nothing.
 */
package com.seltatro.notas.domain

/**
 * Result of one pull+push round.
 */
sealed class SyncOutcome {
    data class Success(
        val pushed: Int,
        val pulled: Int,
        val conflicts: Int,
    ) : SyncOutcome()

    data class Transient(val message: String) : SyncOutcome()
    data class Failed(val message: String) : SyncOutcome()
    data class NetworkDown(val message: String) : SyncOutcome()
    data object NotConfigured : SyncOutcome()
    data object Unauthorized : SyncOutcome()
}
