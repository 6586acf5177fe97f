package com.seltatro.notas.domain

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Executa uma rodada de sincronização, no dispatcher de IO, sob a trava intra-processo (Mutex).
 * Re-lança [CancellationException]; outras exceções são registradas no
 * status e retornam [SyncOutcome.Failed].
 */
internal suspend fun SyncEngine.fullSync(trigger: String = "auto"): SyncOutcome = withContext(Dispatchers.IO) {
    Log.i("SyncEngine", "BEGIN run trigger=$trigger tid=${Thread.currentThread().id}")
    // The mutex serialises rounds in this process; a second trigger waits instead of overlapping.
    SyncStatusStore.syncMutex.withLock {
        try {
            runSync(trigger)
        } catch (cancel: CancellationException) {
            throw cancel // preserva o protocolo de cooperative cancellation do coroutine
        } catch (e: Exception) {
            Log.e("SyncEngine", "fullSync($trigger) falhou", e)
            status.set { it.copy(phase = SyncPhase.Error, message = e.message ?: "erro interno") }
            SyncOutcome.Failed(e.message ?: "erro interno")
        } finally {
            Log.i("SyncEngine", "END run trigger=$trigger")
        }
    }
}
