/*
 * Holds one process-wide SyncUiState behind a read-only StateFlow, and set replaces it with
 * transform applied to the current value.
 */
package com.seltatro.notas.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Process-wide sync UI state and the mutex guarding sync runs.
 */
object SyncStatusStore {
    private val _state = MutableStateFlow(SyncUiState.Initial)
    val state: StateFlow<SyncUiState> = _state.asStateFlow()

    /**
     * This object never locks it, so callers acquire it themselves.
     */
    val syncMutex = Mutex()

    fun set(transform: (SyncUiState) -> SyncUiState) {
        _state.value = transform(_state.value)
    }
}
