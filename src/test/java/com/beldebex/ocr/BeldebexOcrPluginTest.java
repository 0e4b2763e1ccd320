package com.beldebex.ocr;

import static com.beldebex.BridgeCalls.call;
import static com.beldebex.BridgeCalls.reject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.beldebex.BridgeCalls;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class BeldebexOcrPluginTest {

    private static final String TWO_LINES = "HELLO WORLD\nQUICK BROWN FOX";

    private static String pngBase64() throws Exception {
        try (InputStream in = BeldebexOcrPluginTest.class.getResourceAsStream("/two-lines.png")) {
            return Base64.getEncoder().encodeToString(in.readAllBytes());
        }
    }

    @Test
    public void recognizesBase64DataUrlAndFileUri() throws Exception {
        Bridge bridge = BridgeCalls.start();
        JSObject plain = call(bridge, "BeldebexOcr", "recognize", "{\"imageBase64\":\"" + pngBase64() + "\"}");
        assertEquals(TWO_LINES, plain.getString("joined"));
        assertEquals("latin", plain.getString("script"));
        assertEquals("QUICK BROWN FOX", plain.getJSONArray("blocks").getJSONObject(0)
            .getJSONArray("lines").getJSONObject(1).getString("text"));
        JSObject dataUrl = call(bridge, "BeldebexOcr", "recognize",
            "{\"imageBase64\":\"data:image/png;base64," + pngBase64() + "\",\"script\":\"latin\"}");
        assertEquals(TWO_LINES, dataUrl.getString("joined"));
        String uri = new File("src/test/resources/two-lines.png").getAbsoluteFile().toURI().toString();
        assertEquals(TWO_LINES, call(bridge, "BeldebexOcr", "recognize", "{\"uri\":\"" + uri + "\"}").getString("joined"));
    }

    @Test
    public void chosenScriptRunsAlone() throws Exception {
        JSObject korean = call(BridgeCalls.start(), "BeldebexOcr", "recognize",
            "{\"imageBase64\":\"" + pngBase64() + "\",\"script\":\"korean\"}");
        assertEquals("korean", korean.getString("script"));
        assertEquals(TWO_LINES, korean.getString("joined"));
    }

    @Test
    public void blankImageGivesNoBlocks() throws Exception {
        Bitmap blank = Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xFFFFFFFF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        blank.compress(Bitmap.CompressFormat.PNG, 100, png);
        JSObject result = call(BridgeCalls.start(), "BeldebexOcr", "recognize",
            "{\"imageBase64\":\"" + Base64.getEncoder().encodeToString(png.toByteArray()) + "\"}");
        assertEquals(0, result.getJSONArray("blocks").length());
    }

    @Test
    public void badInputIsRejectedWithItsPrefix() throws Exception {
        Bridge bridge = BridgeCalls.start();
        assertTrue(reject(bridge, "BeldebexOcr", "recognize", "{}").startsWith("bad-input:"));
        assertTrue(reject(bridge, "BeldebexOcr", "recognize", "{\"uri\":\"x\",\"script\":\"klingon\"}").startsWith("bad-input:"));
        assertTrue(reject(bridge, "BeldebexOcr", "recognize", "{\"imageBase64\":\"!!not base64!!\"}").startsWith("decode-failed:"));
        assertTrue(reject(bridge, "BeldebexOcr", "recognize", "{\"imageBase64\":\"bm90IGFuIGltYWdl\"}").startsWith("decode-failed:"));
        assertTrue(call(bridge, "BeldebexOcr", "isAvailable", "{}").getBoolean("available"));
    }
}
