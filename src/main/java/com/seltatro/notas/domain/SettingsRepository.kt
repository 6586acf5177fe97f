/*
 * Maps the "settings" DataStore preferences to Settings and writes them back: flow re-emits on
 * every stored change, current takes a single snapshot, and save normalizes values before storing
 * them.
 */
package com.seltatro.notas.domain

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** O arquivo de preferências "settings" do app. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Preferências de configuração via Jetpack DataStore.
 * O token é persistido no armazenamento local do dispositivo.
 */
class SettingsRepository(private val context: Context) {

    private val keyUrl = stringPreferencesKey("server_url")
    private val keyToken = stringPreferencesKey("token")
    private val keyAuthor = stringPreferencesKey("author")

    // Missing keys become empty strings, and a blank author falls back to "android", matching the
    // Settings default.
    val flow: Flow<Settings> = context.dataStore.data.map { p ->
        Settings(
            serverUrl = p[keyUrl].orEmpty(),
            token = p[keyToken].orEmpty(),
            author = p[keyAuthor].orEmpty().ifBlank { "android" },
        )
    }

    // Suspends until DataStore yields its first value, then stops collecting.
    suspend fun current(): Settings = flow.first()

    suspend fun save(settings: Settings) {
        context.dataStore.edit { p ->
            p[keyUrl] = settings.serverUrl.trim().trimEnd('/')
            p[keyToken] = settings.token.trim()
            p[keyAuthor] = settings.author.trim().ifBlank { "android" }
        }
    }
}
