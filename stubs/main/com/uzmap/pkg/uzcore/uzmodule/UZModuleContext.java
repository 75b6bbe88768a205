package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

import java.util.function.BiConsumer;

/**
 * Stand-in for the hybrid-app engine's call context, which no registry serves: the parameters of
 * one script call, and the way back to its callback (true with what success got, false with what
 * error got).
 */
public class UZModuleContext {
    private final JSONObject params;
    private final BiConsumer<Boolean, JSONObject> callback;

    public UZModuleContext(JSONObject params, BiConsumer<Boolean, JSONObject> callback) {
        this.params = params;
        this.callback = callback;
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public int optInt(String name, int fallback) {
        return params.optInt(name, fallback);
    }

    public long optLong(String name) {
        return params.optLong(name);
    }

    public void success(JSONObject result) {
        callback.accept(true, result);
    }

    public void error(JSONObject result) {
        callback.accept(false, result);
    }
}
