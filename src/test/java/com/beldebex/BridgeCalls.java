/*
 * Test helper that boots MainActivity under Robolectric and drives its Capacitor Bridge directly.
 * call builds a PluginCall from JSON text and blocks until the plug-in resolves or rejects,
 * folding a rejection into an ordinary result object. listen registers an event listener and
 * collects every payload it receives.
 */
package com.beldebex;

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
        // setup runs the activity through create, start and resume, so the bridge and its plug-ins
        // exist on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    /** Waits for the call to settle; a rejection gives {"rejected": message}. */
    public static JSObject call(Bridge bridge, String plugin, String method, String args) throws Exception {
        CompletableFuture<JSObject> settled = new CompletableFuture<>();
        // Putting the rejection message under "rejected" lets tests read failures the same way as
        // results.
        bridge.callPluginMethod(plugin, method, new PluginCall(new JSObject(args), (result, error) ->
            settled.complete(error == null ? result : new JSObject().put("rejected", error))));
        // A call that never settles fails with a TimeoutException after 60 seconds instead of
        // hanging the test.
        return settled.get(60, TimeUnit.SECONDS);
    }

    public static List<JSObject> listen(Bridge bridge, String plugin, String event) {
        // A copy-on-write list, because events may be added from another thread while the test
        // reads the list.
        List<JSObject> events = new CopyOnWriteArrayList<>();
        bridge.callPluginMethod(plugin, "addListener",
            new PluginCall(new JSObject().put("eventName", event), (result, error) -> events.add(result)));
        return events;
    }
}
