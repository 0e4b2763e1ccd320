// Stand-in for Capacitor's Android core (see README).
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

/** One call from the web side: its arguments, and where its result goes. */
public class PluginCall {

    /** Gets each result, or an error message with a null result. */
    public interface ResultHandler {
        void settled(JSObject result, String error);
    }

    private final JSObject data;
    private final ResultHandler handler;

    public PluginCall(JSObject data, ResultHandler handler) {
        this.data = data;
        this.handler = handler;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object v = data.opt(name);
        return v instanceof String ? (String) v : defaultValue;
    }

    public Long getLong(String name) {
        return getLong(name, null);
    }

    public Long getLong(String name, Long defaultValue) {
        Object v = data.opt(name);
        return v instanceof Number ? Long.valueOf(((Number) v).longValue()) : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object v = data.opt(name);
        return v instanceof Number ? Integer.valueOf(((Number) v).intValue()) : defaultValue;
    }

    public JSArray getArray(String name) {
        JSONArray v = data.optJSONArray(name);
        try {
            return v == null ? null : new JSArray(v.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        handler.settled(result, null);
    }

    /**
     * Only a message is passed on; Capacitor's PluginCall also has reject overloads that take an
     * error code, an exception or extra data.
     */
    public void reject(String message) {
        handler.settled(null, message);
    }
}
