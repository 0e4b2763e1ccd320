// Stand-in for Capacitor's Android core (see README).
package com.getcapacitor;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Base class of every plug-in; the Bridge gives it its context, then calls load(). */
public class Plugin {

    private Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new ConcurrentHashMap<>();

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public void load() {
    }

    /** Listens for {eventName}: the call stays open and resolves once for each event. */
    @PluginMethod
    public void addListener(PluginCall call) {
        listeners.computeIfAbsent(call.getString("eventName"), k -> new CopyOnWriteArrayList<>()).add(call);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        for (PluginCall call : listeners.getOrDefault(eventName, List.of())) call.resolve(data);
    }

    protected void handleOnDestroy() {
    }
}
