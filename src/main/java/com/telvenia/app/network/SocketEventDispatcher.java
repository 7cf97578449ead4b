/*
 * Lets one listener class serve many socket events. Each instance pairs a SocketManager with a
 * fixed kind. call forwards the event's argument array, with that manager, to the matching static
 * SocketManager handler.
 */
package com.telvenia.app.network;

import io.socket.emitter.Emitter;

/** Forwards a socket event to the {@link SocketManager} handler chosen by {@code kind}. */
public final class SocketEventDispatcher implements Emitter.Listener {
    /**
     * Selects the handler; it is final, so one instance routes every event it receives to the same
     * handler.
     */
    public final int kind;
    public final SocketManager manager;

    /**
     * Takes the manager before the kind, the reverse of the field order.
     */
    public SocketEventDispatcher(SocketManager socketManager, int kind) {
        this.kind = kind;
        this.manager = socketManager;
    }

    @Override // io.socket.emitter.Emitter.Listener
    public final void call(Object[] objArr) {
        // Values 0 through 16 each map to one named handler. Every other value, including
        // negatives, reaches handleSyncCurrentState, so an unlisted kind still runs a handler
        // instead of failing.
        switch (this.kind) {
            case 0:
                // The argument array is passed through unchanged; the dispatcher itself inspects
                // none of its contents.
                SocketManager.handleDisconnect(this.manager, objArr);
                break;
            case 1:
                SocketManager.handleReconnect(this.manager, objArr);
                break;
            case 2:
                SocketManager.handleReconnectError(this.manager, objArr);
                break;
            case 3:
                SocketManager.handleCommand(this.manager, objArr);
                break;
            case 4:
                SocketManager.handleMediaUpdate(this.manager, objArr);
                break;
            case 5:
                SocketManager.handlePlaylistUpdate(this.manager, objArr);
                break;
            case 6:
                SocketManager.handlePlayPlaylist(this.manager, objArr);
                break;
            case 7:
                SocketManager.handleSettingsUpdate(this.manager, objArr);
                break;
            case 8:
                SocketManager.handlePlayMedia(this.manager, objArr);
                break;
            case 9:
                SocketManager.handleSyncTimeResponse(this.manager, objArr);
                break;
            case 10:
                SocketManager.handlePlayVideowallNative(this.manager, objArr);
                break;
            case 11:
                SocketManager.handlePrepareVideowall(this.manager, objArr);
                break;
            case 12:
                SocketManager.handleShowTestPattern(this.manager, objArr);
                break;
            case 13:
                SocketManager.handleMasterTimeSync(this.manager, objArr);
                break;
            case 14:
                SocketManager.handleSocketError(this.manager, objArr);
                break;
            case 15:
                SocketManager.handleStop(this.manager, objArr);
                break;
            case 16:
                SocketManager.handlePlayVideowall(this.manager, objArr);
                break;
            default:
                SocketManager.handleSyncCurrentState(this.manager, objArr);
                break;
        }
    }
}
