package com.seltatro.notas.data.remote

import kotlinx.serialization.json.Json

/** Decoder of the event stream's payloads; keys the app doesn't know are skipped. */
val json = Json { ignoreUnknownKeys = true }
