/*
 * A Runnable that passes one string to one of nine handlers, chosen by kind. They cover peer IP,
 * playback debug text, messages, trial expiry, prefetch and video errors, socket diagnostics and
 * the logo version. The two-argument constructor fixes kind 5, and the three-argument one accepts
 * any kind.
 */
package com.telvenia.app;

public final class StringUiTask implements Runnable {
    public final int kind;
    public final String text;
    public final MainActivity activity;

    /**
     * Kind 5 means text is handled as a prefetch error trace.
     */
    public StringUiTask(MainActivity activity, String text) {
        kind = 5;
        this.text = text;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Kinds 0 to 7 each map to one handler. Kind 8, and any value outside 0 to 7, falls to the
        // default, updateLogoVersion.
        switch (kind) {
            case 0:
                MainActivity$onCommandReceived$1$1$1$1.logMediaError(activity, this.text);
                return;
            case 1:
                MainActivity.setPeerIp(activity, this.text);
                return;
            case 2:
                MainActivity.setPlaybackDebug(activity, this.text);
                return;
            case 3:
                MainActivity.showMessage(activity, this.text);
                return;
            case 4:
                MainActivity.setTrialExpiredMessage(activity, this.text);
                return;
            case 5:
                String trace = this.text;
                MainActivity.handlePrefetchError(activity, trace);
                return;
            case 6:
                MainActivity$initializeApp$2$1.setSocketDiagnostic(activity, this.text);
                return;
            case 7:
                MainActivity$initializeApp$3$1$1.handleVideoError(activity, this.text);
                return;
            default:
                MainActivity$startServerClockUI$1.updateLogoVersion(activity, this.text);
        }
    }

    /**
     * There is no range check here, so an out-of-range kind reaches the default branch when the
     * task runs.
     */
    public StringUiTask(MainActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }
}
