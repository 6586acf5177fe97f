package com.seltatro.notas.domain

import android.content.Context
import java.util.UUID

/** ID de sessão estável, gerado uma vez e persistido nas preferências. */
object SessionId {
    fun get(context: Context): String {
        val p = context.getSharedPreferences("notas", Context.MODE_PRIVATE)
        var sid = p.getString("sid", null)
        // An empty stored value counts as missing and is replaced by a new UUID.
        if (sid.isNullOrEmpty()) {
            sid = UUID.randomUUID().toString()
            p.edit().putString("sid", sid).apply()
        }
        return sid
    }
}
