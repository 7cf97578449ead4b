/*
 * Lets one Runnable class carry three different posted tasks; kind selects the media call and
 * target is passed to it.
 */
package com.telvenia.app.media;

import android.view.View;

/** Runs a posted task for one of the media classes, chosen by {@code kind}. */
public final class MediaDispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public MediaDispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kinds 0 and 1 are explicit; any other value runs the View update. target must have the
        // type that its kind casts to.
        switch (this.kind) {
            case 0:
                PlaylistManager$loadMedia$1$1.notifyLoaded((PlaylistManager) this.target);
                break;
            case 1:
                ImageViewer.refresh((ImageViewer) this.target);
                break;
            default:
                NativeWallRenderer.updateView((View) this.target);
                break;
        }
    }
}
