/*
 * Queues SyncWorker runs with WorkManager: one periodic schedule that needs a connected network,
 * and one-off runs that share a single unique queue. Each request carries its trigger name in the
 * input data under KEY_TRIGGER, and the worker passes that name on to the sync.
 */
package com.seltatro.notas.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

/** Agenda as rodadas de sincronização no WorkManager. */
object SyncScheduler {
    const val KEY_TRIGGER = "trigger"

    /** Rodada periódica única, só com rede. */
    fun ensurePeriodic(context: Context) {
        // Fifteen minutes is WorkManager's minimum period for periodic work.
        val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(workDataOf(KEY_TRIGGER to "periodic"))
            .build()
        // KEEP leaves an already scheduled periodic job untouched, so calling this repeatedly does
        // not reset its timer.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork("sync-periodic", ExistingPeriodicWorkPolicy.KEEP, request)
    }

    /**
     * Rodada imediata (boot, network, resume, config, manual, autosave, delete). A request made
     * while a round runs is appended after it, so a later edit is not left for the next period.
     */
    fun runNow(context: Context, trigger: String) {
        // There is no network constraint here, so a one-off run starts even while offline.
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setInputData(workDataOf(KEY_TRIGGER to trigger))
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork("sync-now", ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }
}
