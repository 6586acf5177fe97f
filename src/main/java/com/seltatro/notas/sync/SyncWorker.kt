/*
 * Runs one sync round: it builds a SyncEngine from the shared database, settings, status store and
 * session id, then calls fullSync with the trigger name.
 */
package com.seltatro.notas.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.seltatro.notas.data.local.NotasDatabase
import com.seltatro.notas.domain.SessionId
import com.seltatro.notas.domain.SettingsRepository
import com.seltatro.notas.domain.SyncEngine
import com.seltatro.notas.domain.SyncStatusStore
import com.seltatro.notas.domain.fullSync

/** Uma rodada do SyncEngine; falhas já ficam no status, a próxima rodada tenta de novo. */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val engine = SyncEngine(
            NotasDatabase.get(applicationContext),
            SettingsRepository(applicationContext),
            SyncStatusStore,
            SessionId.get(applicationContext),
        )
        // A request without a trigger is reported as "auto".
        engine.fullSync(inputData.getString(SyncScheduler.KEY_TRIGGER) ?: "auto")
        // Success is returned whatever the round's outcome, so WorkManager never retries this
        // request itself.
        return Result.success()
    }
}
