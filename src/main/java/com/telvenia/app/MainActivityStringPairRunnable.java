/*
 * A Runnable that carries two strings to a MainActivity, calling dispatchReady for kind 0 and
 * showOverlaySync for kind 1.
 */
package com.telvenia.app;

public final class MainActivityStringPairRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String first;
    public final String second;

    /**
     * Argument order selects the kind: a leading String builds kind 0.
     */
    public MainActivityStringPairRunnable(String first, MainActivity activity, String second) {
        this.kind = 0;
        this.first = first;
        this.activity = activity;
        this.second = second;
    }

    /**
     * A leading MainActivity builds kind 1. Both overloads take the same types, so swapping the
     * argument order changes which handler runs.
     */
    public MainActivityStringPairRunnable(MainActivity activity, String first, String second) {
        this.kind = 1;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        // The default covers kind 1, the only other value the constructors set.
        switch (kind) {
            case 0:
                MainActivity.dispatchReady(activity, first, second);
                return;
            default:
                MainActivity.showOverlaySync(activity, first, second);
        }
    }
}
