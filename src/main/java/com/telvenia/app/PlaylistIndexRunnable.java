/*
 * A deferred action that hands a PlaylistManager and an index to one of two MainActivity static
 * methods, chosen by kind.
 */
package com.telvenia.app;

import com.telvenia.app.media.PlaylistManager;

public final class PlaylistIndexRunnable implements Runnable {
    public final int kind;
    public final PlaylistManager manager;
    public final int index;

    public PlaylistIndexRunnable(PlaylistManager manager, int index, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.index = index;
    }

    @Override
    public final void run() {
        // Only kind 0 reaches seekPlaylistKind0. Any other value, including negatives, goes to
        // seekPlaylistKind1.
        switch (kind) {
            case 0:
                MainActivity.seekPlaylistKind0(manager, index);
                return;
            default:
                MainActivity.seekPlaylistKind1(manager, index);
                return;
        }
    }
}
