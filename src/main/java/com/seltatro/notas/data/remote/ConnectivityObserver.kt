/*
 * Reports whether the active default network has internet capability; a missing connectivity
 * service or no active network counts as offline.
 */
package com.seltatro.notas.data.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object ConnectivityObserver {
    /** True when the default network reaches the internet. */
    fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
