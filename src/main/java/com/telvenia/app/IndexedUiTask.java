/*
 * A single Runnable type that dispatches to one of eleven static handlers for a MainActivity,
 * selected by the kind fixed at construction. Kinds 0 to 7 call MainActivity methods directly.
 * Kinds 8 and 9, and the default, call helpers on nested MainActivity classes. The task holds
 * nothing besides the activity and the kind.
 */
package com.telvenia.app;

public final class IndexedUiTask implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public IndexedUiTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Every value outside 0 to 9 falls to the default, hideOverlaySync, so an unexpected kind
        // hides the overlay instead of failing.
        switch (kind) {
            case 0:
                MainActivity.scrollToTopIfContentChanged(activity);
                return;
            case 1:
                MainActivity.dismissLoadingSplashAndPrefetch(activity);
                return;
            case 2:
                MainActivity.fetchPeerIpIfReady(activity);
                return;
            case 3:
                MainActivity.adjustOverlayToAspect(activity);
                return;
            case 4:
                MainActivity.applyFullScreen(activity);
                return;
            case 5:
                MainActivity.connectSocketIfReady(activity);
                return;
            case 6:
                MainActivity.disconnectSocketSilently(activity);
                return;
            case 7:
                MainActivity.fetchAndCachePeerIp(activity);
                return;
            // Kinds 8 and 9 go through MainActivity$initializeApp$2$1, not through MainActivity
            // itself.
            case 8:
                MainActivity$initializeApp$2$1.scheduleContentReloadIfDelaySet(activity);
                return;
            case 9:
                MainActivity$initializeApp$2$1.openPlaylistManager(activity);
                return;
            default:
                MainActivity$startPlaybackStatusUI$2.hideOverlaySync(activity);
                return;
        }
    }
}
