/*
 * Tests MainActivity's plug-in registration and its ShareTarget handling of shared text and
 * images. Shares arrive at launch or later through newIntent. consumeSharedText and
 * consumeSharedImage each hand out a pending value once. Later shares also fire sharedText or
 * sharedImage events, and text and images are held separately.
 */
package com.beldebex.mobile;

import static com.beldebex.BridgeCalls.call;
import static com.beldebex.BridgeCalls.listen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.beldebex.BridgeCalls;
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

    private static String consume(Bridge bridge, String what) throws Exception {
        // The result key is "text" for text and "uri" for images; a missing key gives null.
        JSObject got = call(bridge, "ShareTarget", "consumeShared" + what, "{}");
        return got.optString(what.equals("Text") ? "text" : "uri", null);
    }

    @Test
    public void startsWithAllFivePlugins() {
        Bridge bridge = BridgeCalls.start();
        for (String name : new String[] {"ShareTarget", "DeviceKey", "Attestation", "BeldebexEngine", "BeldebexOcr"}) {
            // Each registered plug-in's instance class is its name followed by "Plugin".
            assertTrue(bridge.getPlugin(name).getInstance().getClass().getSimpleName().equals(name + "Plugin"));
        }
    }

    @Test
    public void textShareIsGivenOnceAndFiresAtWarmStart() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, text("cold")).setup();
        Bridge bridge = app.get().getBridge();
        assertEquals("cold", consume(bridge, "Text"));
        // A second consume returns null, because the first read cleared the share.
        assertEquals(null, consume(bridge, "Text"));
        // Registered after the launch, so only later shares can show up as events.
        List<JSObject> events = listen(bridge, "ShareTarget", "sharedText");
        app.newIntent(text("warm"));
        // A whitespace-only share fires no event, which leaves exactly one.
        app.newIntent(text(" "));
        assertEquals(1, events.size());
        assertEquals("warm", events.get(0).getString("text"));
        // A later share is also kept for consume, as well as fired as an event.
        assertEquals("warm", consume(bridge, "Text"));
    }

    @Test
    public void imageShareIsGivenOnceAndKeptApartFromText() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, image("content://m/1")).setup();
        Bridge bridge = app.get().getBridge();
        List<JSObject> events = listen(bridge, "ShareTarget", "sharedImage");
        // A text share arriving while an image is pending neither replaces nor clears the image.
        app.newIntent(text("note"));
        assertEquals("content://m/1", consume(bridge, "Image"));
        assertEquals(null, consume(bridge, "Image"));
        assertEquals("note", consume(bridge, "Text"));
        app.newIntent(image("content://m/2"));
        // The first event is m/2, because the listener was added after the launch and the text
        // share fired no sharedImage.
        assertEquals("content://m/2", events.get(0).getString("uri"));
        assertEquals("content://m/2", consume(bridge, "Image"));
    }
}
