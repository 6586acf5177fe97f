/*
 * Starts background sync for the process: it supplies a default WorkManager configuration, ensures
 * the periodic sync schedule, and queues an immediate run at boot when online and whenever a
 * default network becomes available, first moving a shared Offline status to Syncing.
 */
package com.seltatro.notas

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import androidx.work.Configuration
import com.seltatro.notas.data.remote.ConnectivityObserver
import com.seltatro.notas.domain.SyncPhase
import com.seltatro.notas.domain.SyncStatusStore
import com.seltatro.notas.sync.SyncScheduler

class NotasApp : Application(), Configuration.Provider {
    // WorkManager starts on demand with this configuration.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        SyncScheduler.ensurePeriodic(this)

        // Reflect connectivity transitions promptly; the callback is only
        // used to trigger work + status.
        try {
            // If the lookup or registration throws, startup continues with only the periodic
            // schedule and the boot check.
            val cm = getSystemService(ConnectivityManager::class.java)
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    SyncStatusStore.set {
                        // Only Offline is promoted to Syncing; any other phase is left unchanged.
                        it.copy(phase = if (it.phase == SyncPhase.Offline) SyncPhase.Syncing else it.phase)
                    }
                    SyncScheduler.runNow(this@NotasApp, "network")
                }
            })
        } catch (_: Exception) {
            // Connectivity callbacks unavailable.
        }
        if (ConnectivityObserver.isOnline(this)) {
            SyncScheduler.runNow(this, "boot")
        }
    }
}
