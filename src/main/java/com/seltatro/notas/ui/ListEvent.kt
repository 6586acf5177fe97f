package com.seltatro.notas.ui

/** Eventos one-shot do view model para a UI (consumidos com vm.consumeEvent()). */
sealed class ListEvent {
    /** Uma nota foi alterada ou excluída em outra sessão. */
    data class RemoteChange(val title: String) : ListEvent()
    /** Teste de conexão ok: quantidade de notas no servidor. */
    data class ConnectionOk(val count: Int) : ListEvent()
    /** Teste de conexão falhou. */
    data class ConnectionFail(val message: String) : ListEvent()
}
