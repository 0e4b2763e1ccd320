package com.beldebex.engine;

import static com.beldebex.BridgeCalls.call;
import static com.beldebex.BridgeCalls.listen;
import static com.beldebex.BridgeCalls.reject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;

import com.beldebex.BridgeCalls;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeldebexEnginePluginTest {

    private static final File MODEL = new File("target/tiny-llama.gguf");
    private HttpServer server;

    /** Serves the tiny model at /model.gguf; /slow.gguf trickles bytes for a long time. */
    private String serve() throws Exception {
        byte[] model = Files.readAllBytes(TinyGguf.write(MODEL).toPath());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean slow = exchange.getRequestURI().getPath().equals("/slow.gguf");
            exchange.sendResponseHeaders(200, slow ? 0 : model.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < (slow ? 200 : 1); i++) {
                    out.write(model);
                    out.flush();
                    if (slow) Thread.sleep(50);
                }
            } catch (Exception e) {
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void downloadsWithProgressThenRemoves() throws Exception {
        Bridge bridge = BridgeCalls.start();
        String url = serve() + "/model.gguf";
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(MODEL.toPath()))) {
            sha.append(String.format("%02X", b));
        }
        List<JSObject> progress = listen(bridge, "BeldebexEngine", "installProgress");
        JSObject done = call(bridge, "BeldebexEngine", "downloadModel",
            "{\"assetId\":\"m1\",\"url\":\"" + url + "\",\"sha256\":\"" + sha + "\"}");
        assertEquals(MODEL.length(), done.getLong("bytes"));
        assertEquals(MODEL.length(), progress.get(progress.size() - 1).getLong("receivedBytes"));
        JSObject state = call(bridge, "BeldebexEngine", "getModelState", "{\"assetId\":\"m1\"}");
        assertTrue(state.getBoolean("installed"));
        assertEquals(MODEL.length(), state.getLong("bytes"));
        assertTrue(call(bridge, "BeldebexEngine", "removeModel", "{\"assetId\":\"m1\"}").getBoolean("removed"));
        assertFalse(call(bridge, "BeldebexEngine", "getModelState", "{\"assetId\":\"m1\"}").getBoolean("installed"));
    }

    @Test
    public void wrongSha256AndCancelLeaveNothing() throws Exception {
        Bridge bridge = BridgeCalls.start();
        String base = serve();
        assertEquals("download failed: sha256 mismatch", reject(bridge, "BeldebexEngine", "downloadModel",
            "{\"assetId\":\"m2\",\"url\":\"" + base + "/model.gguf\",\"sha256\":\"00ff\"}"));
        List<JSObject> progress = listen(bridge, "BeldebexEngine", "installProgress");
        new Thread(() -> {
            while (progress.isEmpty()) Thread.onSpinWait();
            bridge.callPluginMethod("BeldebexEngine", "cancelDownload", new com.getcapacitor.PluginCall(new JSObject(), (r, e) -> { }));
        }).start();
        assertEquals("download failed: cancelled", reject(bridge, "BeldebexEngine", "downloadModel",
            "{\"assetId\":\"m2\",\"url\":\"" + base + "/slow.gguf\"}"));
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "models");
        assertEquals(0, dir.list().length);
    }

    @Test
    public void loadsEmbedsTranslatesStopsAndUnloads() throws Exception {
        Bridge bridge = BridgeCalls.start();
        String path = TinyGguf.write(MODEL).getAbsolutePath();
        assertEquals("translate failed: model not loaded: m3", reject(bridge, "BeldebexEngine", "translate",
            "{\"assetId\":\"m3\",\"prompt\":\"hi\"}"));
        JSObject loaded = call(bridge, "BeldebexEngine", "loadModel", "{\"assetId\":\"m3\",\"path\":\"" + path + "\"}");
        assertFalse(loaded.getBoolean("gpuFallback"));

        JSONArray vectors = call(bridge, "BeldebexEngine", "embed",
            "{\"assetId\":\"m3\",\"texts\":[\"one\",\"two\"]}").getJSONArray("vectors");
        assertEquals(2, vectors.length());
        assertEquals(32, vectors.getJSONArray(1).length());

        List<JSObject> tokens = listen(bridge, "BeldebexEngine", "genToken");
        String text = call(bridge, "BeldebexEngine", "translate",
            "{\"id\":\"t1\",\"assetId\":\"m3\",\"prompt\":\"hello\",\"maxTokens\":6}").getString("text");
        StringBuilder joined = new StringBuilder();
        for (JSObject t : tokens) joined.append(t.getString("delta"));
        assertEquals(text, joined.toString());
        assertTrue(text.length() > 0 && text.length() <= 6);

        tokens.clear();
        new Thread(() -> {
            while (tokens.isEmpty()) Thread.onSpinWait();
            bridge.callPluginMethod("BeldebexEngine", "stop", new com.getcapacitor.PluginCall(new JSObject(), (r, e) -> { }));
        }).start();
        String stopped = call(bridge, "BeldebexEngine", "translate",
            "{\"assetId\":\"m3\",\"prompt\":\"hello\",\"maxTokens\":500}").getString("text");
        assertTrue(stopped.length() < 100);

        call(bridge, "BeldebexEngine", "unloadModel", "{}");
        assertTrue(reject(bridge, "BeldebexEngine", "embed", "{\"assetId\":\"m3\",\"texts\":[\"x\"]}").startsWith("embed failed"));
    }

    @Test
    public void foregroundServiceShowsProgress() {
        Application app = RuntimeEnvironment.getApplication();
        EngineForegroundService.start(app, "Downloading", "5 MB of 10 MB", 50);
        EngineForegroundService service = Robolectric.buildService(EngineForegroundService.class,
            shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Downloading", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(50, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(EngineForegroundService.CHANNEL_ID, n.getChannelId());
    }

    @Test
    public void reportsDeviceInfo() throws Exception {
        assertTrue(call(BridgeCalls.start(), "BeldebexEngine", "getDeviceInfo", "{}").getInt("cores") > 0);
    }
}
