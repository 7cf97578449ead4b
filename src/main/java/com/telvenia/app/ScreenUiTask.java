/*
 * A Runnable that hands a payload to a MainActivity handler chosen by kind. Kinds 0 and 1 take
 * JSON, for register responses and force-play. Any other kind takes a Screen for fetched screen
 * info.
 */
package com.telvenia.app;

import com.telvenia.app.model.Screen;

import org.json.JSONObject;

public final class ScreenUiTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Object payload;

    public ScreenUiTask(MainActivity activity, Object payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // payload is cast only when the task runs, so a payload type that does not match the kind
        // throws ClassCastException here.
        switch (kind) {
            case 0 -> {
                final JSONObject screen = (JSONObject) payload;
                MainActivity.onRegisterResponse(activity, screen);
            }
            case 1 -> {
                final JSONObject data = (JSONObject) payload;
                MainActivity.onForcePlay(activity, data);
            }
            // Every kind other than 0 and 1 lands here and expects a Screen.
            default -> {
                final Screen screen = (Screen) payload;
                MainActivity$fetchScreenInfo$1.onScreenFetched(activity, screen);
            }
        }
    }

    /**
     * A shortcut for kind 0, the register-response path.
     */
    public ScreenUiTask(MainActivity activity, JSONObject payload) {
        this.kind = 0;
        this.payload = payload;
        this.activity = activity;
    }
}
