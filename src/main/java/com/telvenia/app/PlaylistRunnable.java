/*
 * A Runnable that applies one of two MainActivity static operations to a PlaylistManager, chosen
 * by kind when run.
 */
package com.telvenia.app;

import com.telvenia.app.media.PlaylistManager;

public final class PlaylistRunnable implements Runnable {
    public final int kind;
    public final PlaylistManager manager;

    public PlaylistRunnable(PlaylistManager manager, int kind) {
        this.kind = kind;
        this.manager = manager;
    }

    @Override
    public final void run() {
        // Kind 0 calls getCurrentIndexKind0 and discards any result. Any other kind calls
        // nextPlaylistKind0.
        switch (kind) {
            case 0:
                MainActivity.getCurrentIndexKind0(manager);
                return;
            default:
                MainActivity.nextPlaylistKind0(manager);
                return;
        }
    }
}
