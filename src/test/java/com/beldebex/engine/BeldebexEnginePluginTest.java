/*
 * Robolectric tests that drive the BeldebexEngine plug-in through the bridge, using a tiny
 * generated GGUF model served by a local HTTP server. The first test covers download with
 * checksum, progress events, state, removal, a checksum mismatch and a cancelled download. The
 * second covers loading, embedding, token-streamed translation, stopping and unloading. The third
 * checks the foreground notification and the device info.
 */
package com.beldebex.engine;

import static com.beldebex.BridgeCalls.call;
import static com.beldebex.BridgeCalls.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;

import com.beldebex.BridgeCalls;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class BeldebexEnginePluginTest {

    /**
     * The plug-in name that every bridge call here targets.
     */
    private static final String ENGINE = "BeldebexEngine";

    /** Serves the tiny model; /slow sends it 100 times, 50 ms apart. */
    private static String serve(byte[] model) throws Exception {
        // Port 0 makes the system pick a free port, which the returned URL then reads back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean slow = exchange.getRequestURI().getPath().equals("/slow");
            // A length of 0 makes the server send a chunked reply with no Content-Length, so a
            // /slow download takes its total from the caller.
            exchange.sendResponseHeaders(200, slow ? 0 : model.length);
            try (exchange) {
                // The loop sleeps 50 ms after each write, so /slow streams for about five seconds,
                // giving the test time to cancel; write errors after the client disconnects are
                // ignored.
                for (int i = 0; i < (slow ? 100 : 1); i++, Thread.sleep(50)) exchange.getResponseBody().write(model);
            } catch (Exception clientWentAway) {
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Calls method from the first event's listener, while the engine is at work. */
    private static void onFirst(Bridge bridge, String event, String method) {
        // Ensures only the first event triggers the method; later events are ignored.
        AtomicBoolean first = new AtomicBoolean(true);
        bridge.callPluginMethod(ENGINE, "addListener", new PluginCall(new JSObject().put("eventName", event), (r, e) -> {
            // Issued from inside the listener, so the method arrives while the download or
            // generation is still in progress.
            if (first.getAndSet(false)) bridge.callPluginMethod(ENGINE, method, new PluginCall(new JSObject(), (r2, e2) -> { }));
        }));
    }

    @Test
    public void downloadsChecksCancelsAndRemoves() throws Exception {
        Bridge bridge = BridgeCalls.start();
        byte[] model = Files.readAllBytes(TinyGguf.write().toPath());
        String url = serve(model);
        // Upper-case hex; the engine compares hashes ignoring case.
        String sha = String.format("%064X", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(model)));
        List<JSObject> progress = listen(bridge, ENGINE, "installProgress");
        // Left unclosed, so each call appends its own path suffix, hash and closing brace.
        String args = "{\"assetId\":\"m\",\"url\":\"" + url;
        assertEquals(model.length, call(bridge, ENGINE, "downloadModel", args + "\",\"sha256\":\"" + sha + "\"}").getLong("bytes"));
        // The last progress event reports every byte received.
        assertEquals(model.length, progress.get(progress.size() - 1).getLong("receivedBytes"));
        assertEquals(model.length, call(bridge, ENGINE, "getModelState", "{\"assetId\":\"m\"}").getLong("bytes"));
        assertTrue(call(bridge, ENGINE, "removeModel", "{\"assetId\":\"m\"}").getBoolean("removed"));
        assertFalse(call(bridge, ENGINE, "getModelState", "{\"assetId\":\"m\"}").getBoolean("installed"));

        // A hash of "00" cannot match, so the plug-in rejects with the engine's message after a
        // "download failed: " prefix.
        assertEquals("download failed: sha256 mismatch",
            call(bridge, ENGINE, "downloadModel", args + "\",\"sha256\":\"00\"}").getString("rejected"));
        onFirst(bridge, "installProgress", "cancelDownload");
        // The slow URL with no hash; the first progress event triggers cancelDownload.
        assertEquals("download failed: cancelled", call(bridge, ENGINE, "downloadModel", args + "/slow\"}").getString("rejected"));
        // The models folder is empty: the removed model, the mismatched download and the cancelled
        // one each leave no .gguf or .part file behind.
        assertEquals(0, new File(RuntimeEnvironment.getApplication().getFilesDir(), "models").list().length);
    }

    @Test
    public void loadsEmbedsTranslatesStopsAndUnloads() throws Exception {
        Bridge bridge = BridgeCalls.start();
        String translate = "{\"assetId\":\"m\",\"prompt\":\"hello\",\"maxTokens\":";
        // Before any load, translate rejects with the message from the engine's loaded check.
        assertEquals("translate failed: model not loaded: m", call(bridge, ENGINE, "translate", translate + "6}").getString("rejected"));
        // Loads straight from the generated file's path, with no download, and expects no GPU
        // fallback.
        assertFalse(call(bridge, ENGINE, "loadModel", "{\"assetId\":\"m\",\"path\":\"" + TinyGguf.write() + "\"}")
            .getBoolean("gpuFallback"));
        JSObject embedded = call(bridge, ENGINE, "embed", "{\"assetId\":\"m\",\"texts\":[\"one\",\"two\"]}");
        assertEquals(2, embedded.getJSONArray("vectors").length());
        // 32 is the embedding_length that TinyGguf writes.
        assertEquals(32, embedded.getJSONArray("vectors").getJSONArray(1).length());

        List<JSObject> tokens = listen(bridge, ENGINE, "genToken");
        String text = call(bridge, ENGINE, "translate", translate + "6}").getString("text");
        StringBuilder joined = new StringBuilder();
        for (JSObject t : tokens) joined.append(t.getString("delta"));
        // The streamed deltas, joined in order, match the returned text exactly.
        assertEquals(text, joined.toString());
        // Each byte token of the tiny model is one printable character, so 6 tokens give at most 6
        // characters.
        assertTrue(text.length() > 0 && text.length() <= 6);
        onFirst(bridge, "genToken", "stop");
        // Stopping on the first token keeps the text far below the 400-token limit; the bound of 5
        // allows a few tokens to arrive before the stop takes effect.
        assertTrue(call(bridge, ENGINE, "translate", translate + "400}").getString("text").length() < 5);

        call(bridge, ENGINE, "unloadModel", "{}");
        // After unloading, embed is rejected for the same asset id.
        assertTrue(call(bridge, ENGINE, "embed", "{\"assetId\":\"m\",\"texts\":[\"x\"]}").has("rejected"));
        // An empty prompt is rejected with "prompt required", without any asset id.
        assertEquals("prompt required", call(bridge, ENGINE, "translate", "{\"prompt\":\"\"}").getString("rejected"));
    }

    @Test
    public void foregroundServiceShowsProgressAndDeviceInfo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Under Robolectric this only records the start intent; the next line builds the service
        // from that intent and runs startCommand so the notification is posted.
        EngineForegroundService.start(app, "Downloading", "5 MB of 10 MB", 50);
        Notification n = shadowOf(Robolectric.buildService(EngineForegroundService.class,
            shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get()).getLastForegroundNotification();
        assertEquals("Downloading", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(50, n.extras.getInt(Notification.EXTRA_PROGRESS));
        // Device info is read through the plug-in, and the core count is always at least 1.
        assertTrue(call(BridgeCalls.start(), ENGINE, "getDeviceInfo", "{}").getInt("cores") > 0);
    }
}
