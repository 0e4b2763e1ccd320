package com.beldebex;

import android.content.Intent;

import com.beldebex.mobile.MainActivity;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Calls plug-ins through MainActivity's Bridge as the web side does. */
public final class BridgeCalls {

    private BridgeCalls() {
    }

    public static Bridge start() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get().getBridge();
    }

    /** Waits for the call to settle: a resolve gives {"result": ...}, a reject {"error": ...}. */
    public static JSObject settle(Bridge bridge, String plugin, String method, String args) throws Exception {
        CompletableFuture<JSObject> settled = new CompletableFuture<>();
        bridge.callPluginMethod(plugin, method, new PluginCall(new JSObject(args), (result, error) ->
            settled.complete(new JSObject().put(error == null ? "result" : "error", error == null ? result : error))));
        return settled.get(60, TimeUnit.SECONDS);
    }

    /** The resolved result; a rejection fails. */
    public static JSObject call(Bridge bridge, String plugin, String method, String args) throws Exception {
        JSObject settled = settle(bridge, plugin, method, args);
        if (settled.has("error")) throw new AssertionError(plugin + "." + method + ": " + settled.get("error"));
        return (JSObject) settled.get("result");
    }

    /** The rejection message; a resolve fails. */
    public static String reject(Bridge bridge, String plugin, String method, String args) throws Exception {
        JSObject settled = settle(bridge, plugin, method, args);
        if (!settled.has("error")) throw new AssertionError(plugin + "." + method + " resolved");
        return settled.getString("error");
    }

    public static List<JSObject> listen(Bridge bridge, String plugin, String event) throws Exception {
        List<JSObject> events = new CopyOnWriteArrayList<>();
        bridge.callPluginMethod(plugin, "addListener", new PluginCall(
            new JSObject().put("eventName", event), (result, error) -> events.add(result)));
        return events;
    }
}
