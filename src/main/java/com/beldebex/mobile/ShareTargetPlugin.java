package com.beldebex.mobile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/*
 * Native share-target plumbing.
 *
 * MainActivity captures the incoming ACTION_SEND share and stashes it here —
 * statically — so it does not depend on a live plugin instance. The JS side
 * pulls it with consumeSharedText() / consumeSharedImage().
 *
 * On warm start (onNewIntent, app already running) MainActivity ALSO calls
 * notifyShared() / notifySharedImage(), which fire the live events.
 */
@CapacitorPlugin(name = "ShareTarget")
public class ShareTargetPlugin extends Plugin {

    // Latest incoming share text, consumed-once by the JS side.
    private static String pending;
    // Latest incoming shared image URI.
    private static String pendingImageUri;

    /** Called by MainActivity when a text share arrives. */
    static synchronized void stash(String text) {
        // Null or blank text leaves any earlier pending share in place, while a newer share
        // replaces one that has not been consumed.
        if (text != null && !text.trim().isEmpty()) pending = text;
    }

    /** Called by MainActivity when an image share arrives. */
    static synchronized void stashImage(String uri) {
        // As with text, a null or empty URI keeps the previous pending image.
        if (uri != null && !uri.isEmpty()) pendingImageUri = uri;
    }

    /** Warm-start instant delivery — fires the live listener if present. */
    void notifyShared(String text) {
        JSObject ev = new JSObject();
        ev.put("text", text);
        // This reaches only listeners registered at this moment and leaves the stash untouched.
        notifyListeners("sharedText", ev);
    }

    /** Warm-start instant delivery for a shared image. */
    void notifySharedImage(String uri) {
        JSObject ev = new JSObject();
        ev.put("uri", uri);
        notifyListeners("sharedImage", ev);
    }

    /**
     * JS calls this to pick up a pending share. Consumes the stash so a
     * share is delivered exactly once. Resolves { text } — text is
     * null/absent when no share is pending.
     */
    @PluginMethod
    public void consumeSharedText(PluginCall call) {
        JSObject ret = new JSObject();
        // Read and cleared under the stash's lock, so a share stashed meanwhile stays pending;
        // "text" holds null when nothing is pending.
        synchronized (ShareTargetPlugin.class) {
            ret.put("text", pending);
            pending = null;
        }
        call.resolve(ret);
    }

    /** JS pulls a pending shared image (same pull as text). Resolves { uri } — null when no share is pending. */
    @PluginMethod
    public void consumeSharedImage(PluginCall call) {
        JSObject ret = new JSObject();
        synchronized (ShareTargetPlugin.class) {
            ret.put("uri", pendingImageUri);
            // The image and text stashes are separate, so consuming one leaves the other pending.
            pendingImageUri = null;
        }
        call.resolve(ret);
    }
}
