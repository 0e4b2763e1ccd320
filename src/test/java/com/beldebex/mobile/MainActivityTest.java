package com.beldebex.mobile;

import static com.beldebex.BridgeCalls.call;
import static com.beldebex.BridgeCalls.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Intent text(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private static Intent image(String uri) {
        return new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
    }

    @Test
    public void startsWithAllFivePlugins() {
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        assertTrue(bridge.getPlugin("ShareTarget").getInstance() instanceof ShareTargetPlugin);
        assertTrue(bridge.getPlugin("DeviceKey").getInstance() instanceof DeviceKeyPlugin);
        assertTrue(bridge.getPlugin("Attestation").getInstance() instanceof AttestationPlugin);
        assertEquals("BeldebexEnginePlugin", bridge.getPlugin("BeldebexEngine").getInstance().getClass().getSimpleName());
        assertEquals("BeldebexOcrPlugin", bridge.getPlugin("BeldebexOcr").getInstance().getClass().getSimpleName());
    }

    @Test
    public void textShareIsGivenOnceAtColdStartAndFiresAtWarmStart() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, text("cold")).setup();
        Bridge bridge = app.get().getBridge();
        assertEquals("cold", call(bridge, "ShareTarget", "consumeSharedText", "{}").getString("text"));
        assertFalse(call(bridge, "ShareTarget", "consumeSharedText", "{}").has("text"));

        List<JSObject> events = listen(bridge, "ShareTarget", "sharedText");
        app.newIntent(text("warm"));
        assertEquals("warm", events.get(0).getString("text"));
        assertEquals("warm", call(bridge, "ShareTarget", "consumeSharedText", "{}").getString("text"));
    }

    @Test
    public void imageShareIsGivenOnceAndKeptApartFromText() throws Exception {
        ActivityController<MainActivity> app =
            Robolectric.buildActivity(MainActivity.class, image("content://media/1")).setup();
        Bridge bridge = app.get().getBridge();
        List<JSObject> events = listen(bridge, "ShareTarget", "sharedImage");
        app.newIntent(text("note"));
        assertEquals("content://media/1", call(bridge, "ShareTarget", "consumeSharedImage", "{}").getString("uri"));
        assertFalse(call(bridge, "ShareTarget", "consumeSharedImage", "{}").has("uri"));
        assertEquals("note", call(bridge, "ShareTarget", "consumeSharedText", "{}").getString("text"));

        app.newIntent(image("content://media/2"));
        assertEquals("content://media/2", events.get(0).getString("uri"));
        assertEquals("content://media/2", call(bridge, "ShareTarget", "consumeSharedImage", "{}").getString("uri"));
    }

    @Test
    public void blankTextSharesNothing() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, text("  ")).setup();
        Bridge bridge = app.get().getBridge();
        List<JSObject> events = listen(bridge, "ShareTarget", "sharedText");
        app.newIntent(text(" "));
        assertTrue(events.isEmpty());
        assertFalse(call(bridge, "ShareTarget", "consumeSharedText", "{}").has("text"));
    }
}
