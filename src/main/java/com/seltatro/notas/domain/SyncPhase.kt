/*
 * Phases a sync status can be in, held by SyncUiState.phase.
 */
package com.seltatro.notas.domain

enum class SyncPhase {
    NotConfigured,
    Offline,
    Syncing,
    Synced,
    Error,
    Unauthorized,
}
