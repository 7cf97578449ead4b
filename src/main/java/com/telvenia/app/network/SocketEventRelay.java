/*
 * Passes each event's arguments straight to the static handleRegistrationConfirmed, with no
 * manager instance or kind selector.
 */
package com.telvenia.app.network;

import io.socket.emitter.Emitter;

public final class SocketEventRelay implements Emitter.Listener {
    @Override // io.socket.emitter.Emitter.Listener
    public final void call(Object[] objArr) {
        SocketManager.handleRegistrationConfirmed(objArr);
    }
}
