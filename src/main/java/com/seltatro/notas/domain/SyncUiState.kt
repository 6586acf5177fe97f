/*
 * Snapshot of sync status for display, where Initial is the all-default instance: phase
 * NotConfigured, empty message, zero counts and timestamp.
 */
package com.seltatro.notas.domain

data class SyncUiState(
    val phase: SyncPhase = SyncPhase.NotConfigured,
    val message: String = "",
    val lastSyncAt: Long = 0L,
    val pendingCount: Int = 0,
    val dirtyCount: Int = 0,
    val conflicts: Int = 0,
) {
    companion object {
        val Initial = SyncUiState()
    }
}
