/*
 * Exposes an on-device language model engine to the JavaScript side of a Capacitor app. Each
 * method reads its arguments from the PluginCall and rejects when required ones are missing. It
 * then either answers at once or hands the blocking work to the engine's executor, which resolves
 * or rejects the call later. Download progress and streamed translation text reach JavaScript as
 * "installProgress" and "genToken" events rather than through the call result. cancelDownload and
 * stop only set a flag or request on the shared engine and resolve at once, without waiting for
 * the running work to end.
 */
package com.beldebex.engine;

import android.os.SystemClock;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

/**
 * Capacitor bridge for the BeldebexEngine runtime. Commands carry the assetId, and blocking work
 * runs on the engine's executor. Generation is cancelled through the engine's stop request.
 */
@CapacitorPlugin(name = "BeldebexEngine")
public class BeldebexEnginePlugin extends Plugin {

    /**
     * Assigned in load(), so every plugin method depends on load having run first.
     */
    private BeldebexEngine engine;

    @Override
    public void load() {
        engine = new BeldebexEngine(getContext());
    }

    @PluginMethod
    public void getDeviceInfo(PluginCall call) {
        try {
            // The engine's JSONObject is converted for the bridge, and any exception becomes a
            // rejection instead of an unresolved call.
            call.resolve(JSObject.fromJSONObject(engine.deviceInfo()));
        } catch (Exception e) {
            call.reject("deviceInfo failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void getModelState(PluginCall call) {
        String assetId = call.getString("assetId");
        if (assetId == null) { call.reject("assetId required"); return; }
        File f = engine.modelFile(assetId);
        JSObject ret = new JSObject();
        ret.put("installed", f.exists());
        // A missing file reports 0 bytes, but the path is still returned, so the caller learns
        // where the file would be placed.
        ret.put("bytes", f.exists() ? f.length() : 0);
        ret.put("path", f.getAbsolutePath());
        call.resolve(ret);
    }

    @PluginMethod
    public void removeModel(PluginCall call) {
        String assetId = call.getString("assetId");
        if (assetId == null) { call.reject("assetId required"); return; }
        File f = engine.modelFile(assetId);
        // Short-circuits so that a file that is already absent counts as removed without calling
        // delete. Otherwise the result is whatever delete returns, so false means the file is
        // still there.
        boolean removed = !f.exists() || f.delete();
        JSObject ret = new JSObject();
        ret.put("removed", removed);
        call.resolve(ret);
    }

    /** Cooperative cancel of an in-flight downloadModel. */
    @PluginMethod
    public void cancelDownload(PluginCall call) {
        // Resolves immediately; the pending downloadModel call settles on its own later from the
        // executor.
        engine.downloadCancelRequested.set(true);
        call.resolve();
    }

    @PluginMethod
    public void downloadModel(PluginCall call) {
        String assetId = call.getString("assetId");
        String url = call.getString("url");
        long totalBytes = call.getLong("totalBytes", 0L);
        String sha256 = call.getString("sha256", "");
        if (assetId == null || url == null) { call.reject("assetId and url are required"); return; }
        engine.executor.execute(() -> {
            // A one-element array lets the progress lambda update the timestamp, because lambdas
            // can capture only effectively final locals.
            final long[] lastNotify = {0L};
            EngineForegroundService.start(getContext(), "Downloading the language pack", "Starting…", -1);
            try {
                File f = engine.downloadModel(assetId, url, totalBytes, sha256, (id, received, total) -> {
                    JSObject ev = new JSObject();
                    ev.put("assetId", id);
                    ev.put("receivedBytes", received);
                    ev.put("totalBytes", total);
                    // Every progress callback raises a JS event; only the OS notification below is
                    // throttled.
                    notifyListeners("installProgress", ev);
                    long now = SystemClock.uptimeMillis();
                    if (now - lastNotify[0] >= 2000L) { // throttled OS notification
                        lastNotify[0] = now;
                        // Example: 30 MB received of 120 MB gives 30*100/120 = 25. min caps the
                        // value at 100 if received exceeds total, and -1 is passed when the total
                        // is unknown.
                        int pct = total > 0 ? (int) Math.min(100, received * 100 / total) : -1;
                        // Sizes use integer division, so 1,572,864 bytes is shown as "1 MB".
                        String text = total > 0
                            ? (received / (1024 * 1024)) + " MB of " + (total / (1024 * 1024)) + " MB"
                            : (received / (1024 * 1024)) + " MB";
                        EngineForegroundService.start(getContext(), "Downloading the language pack", text, pct);
                    }
                });
                JSObject ret = new JSObject();
                ret.put("path", f.getAbsolutePath());
                ret.put("bytes", f.length());
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("download failed: " + e.getMessage());
            } finally {
                // Runs on success and on failure alike, so the foreground notification never
                // outlives the download.
                EngineForegroundService.stop(getContext());
            }
        });
    }

    @PluginMethod
    public void loadModel(PluginCall call) {
        String assetId = call.getString("assetId");
        if (assetId == null) { call.reject("assetId required"); return; }
        String path = call.getString("path");
        // Omitted options fall back to 512, 0 and 0 and are passed unchanged to the engine. path
        // may be null.
        int nCtx = call.getInt("nCtx", 512);
        int nThreads = call.getInt("nThreads", 0);
        int nGpuLayers = call.getInt("nGpuLayers", 0);
        engine.executor.execute(() -> {
            EngineForegroundService.start(getContext(), "Loading the translator", "Getting ready to translate on this phone", -1);
            try {
                // A true result means the engine fell back to the CPU; the reason text sent back
                // is a fixed string.
                boolean gpuFallback = engine.loadModelBlocking(assetId, path, nCtx, nThreads, nGpuLayers);
                JSObject ret = new JSObject();
                ret.put("ok", true);
                ret.put("assetId", assetId);
                ret.put("nCtx", nCtx);
                ret.put("gpuFallback", gpuFallback);
                if (gpuFallback) ret.put("gpuFallbackReason", "GPU load failed; running on CPU");
                call.resolve(ret);
            } catch (Throwable e) {
                call.reject("load failed: " + e.getMessage());
            } finally {
                EngineForegroundService.stop(getContext());
            }
        });
    }

    @PluginMethod
    public void embed(PluginCall call) {
        String assetId = call.getString("assetId");
        JSArray texts = call.getArray("texts");
        if (assetId == null || texts == null) { call.reject("assetId and texts required"); return; }
        engine.executor.execute(() -> {
            try {
                JSArray vectors = new JSArray();
                // Texts are embedded one at a time in order, so vectors[i] belongs to texts[i].
                // One failure rejects the whole call, and any vectors already computed are
                // discarded.
                for (int i = 0; i < texts.length(); i++) {
                    float[] v = engine.embedBlocking(assetId, texts.getString(i));
                    JSArray row = new JSArray();
                    for (float x : v) row.put(x);
                    vectors.put(row);
                }
                JSObject ret = new JSObject();
                ret.put("vectors", vectors);
                call.resolve(ret);
            } catch (Throwable e) {
                call.reject("embed failed: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void unloadModel(PluginCall call) {
        engine.executor.execute(() -> {
            engine.unloadBlocking();
            call.resolve();
        });
    }

    @PluginMethod
    public void translate(PluginCall call) {
        // Defaults to a nanoTime string so that the genToken events and the final result share an
        // id JS can match.
        String id = call.getString("id", String.valueOf(System.nanoTime()));
        String assetId = call.getString("assetId");
        String prompt = call.getString("prompt");
        if (prompt == null || prompt.isEmpty()) { call.reject("prompt required"); return; }
        int maxTokens = call.getInt("maxTokens", 256);
        String decoderPrefix = call.getString("decoderPrefix", "");
        engine.executor.execute(() -> {
            final StringBuilder pendingDelta = new StringBuilder();
            final long[] lastEmit = {0L};
            // Takes the buffered text under the lock, then emits it outside the lock. Because an
            // empty buffer emits nothing, the extra final flushes never send blank events.
            Runnable flush = () -> {
                String chunk;
                synchronized (pendingDelta) { if (pendingDelta.length() == 0) return; chunk = pendingDelta.toString(); pendingDelta.setLength(0); }
                JSObject ev = new JSObject(); ev.put("id", id); ev.put("delta", chunk);
                notifyListeners("genToken", ev);
            };
            try {
                String text = engine.translateBlocking(assetId, prompt, decoderPrefix, maxTokens, delta -> {
                    // Batch decode deltas and emit at most once per 100ms.
                    synchronized (pendingDelta) { pendingDelta.append(delta); }
                    long now = SystemClock.uptimeMillis();
                    // Example: after an emit at t=1000, deltas at 1040 and 1090 are only buffered,
                    // and a delta at 1130 sends all three as one chunk.
                    if (now - lastEmit[0] >= 100L) { lastEmit[0] = now; flush.run(); }
                });
                flush.run(); // flush any trailing partial before the result resolves
                JSObject ret = new JSObject();
                ret.put("id", id);
                ret.put("text", text);
                call.resolve(ret);
            } catch (Throwable e) {
                // Buffered text is still delivered before the rejection, so JS sees everything
                // produced before the failure.
                flush.run();
                call.reject("translate failed: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Only asks the engine to stop; the running translate call resolves or rejects itself
        // afterwards.
        engine.requestStop();
        call.resolve();
    }
}
