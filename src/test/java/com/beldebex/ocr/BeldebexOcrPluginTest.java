/*
 * Tests the BeldebexOcr plug-in's recognize method on a two-line test PNG passed as plain Base64,
 * as a data URL and as a file URI. It checks the joined text, the reported script and the block
 * and line structure. It also checks that an image with no text gives no blocks, and that bad
 * arguments reject with a "bad-input:" or "decode-failed:" prefix.
 */
package com.beldebex.ocr;

import static com.beldebex.BridgeCalls.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.beldebex.BridgeCalls;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class BeldebexOcrPluginTest {

    private static final File PNG = new File("src/test/resources/two-lines.png");
    /**
     * The expected result: the two lines of one block, joined with a newline.
     */
    private static final String TWO_LINES = "HELLO WORLD\nQUICK BROWN FOX";

    private static JSObject recognize(Bridge bridge, String args) throws Exception {
        return call(bridge, "BeldebexOcr", "recognize", args);
    }

    @Test
    public void recognizesBase64DataUrlAndFileUri() throws Exception {
        Bridge bridge = BridgeCalls.start();
        String b64 = Base64.getEncoder().encodeToString(Files.readAllBytes(PNG.toPath()));
        JSObject plain = recognize(bridge, "{\"imageBase64\":\"" + b64 + "\"}");
        assertEquals(TWO_LINES, plain.getString("joined"));
        // With no script given, "latin" is reported.
        assertEquals("latin", plain.getString("script"));
        assertEquals("QUICK BROWN FOX",
            plain.getJSONArray("blocks").getJSONObject(0).getJSONArray("lines").getJSONObject(1).getString("text"));
        // A data-URL prefix is accepted, and the requested script "korean" is echoed while the
        // same Latin lines are still read.
        JSObject korean = recognize(bridge, "{\"imageBase64\":\"data:image/png;base64," + b64 + "\",\"script\":\"korean\"}");
        // The joined text and the script are concatenated so one assertion covers both.
        assertEquals(TWO_LINES + "korean", korean.getString("joined") + korean.getString("script"));
        // A file: URI built from the PNG's absolute path.
        String uri = PNG.getAbsoluteFile().toURI().toString();
        assertEquals(TWO_LINES, recognize(bridge, "{\"uri\":\"" + uri + "\"}").getString("joined"));
    }

    @Test
    public void blankImageGivesNoBlocks() throws Exception {
        // The splash drawable serves as an image containing no text.
        String b64 = Base64.getEncoder().encodeToString(Files.readAllBytes(new File("src/main/res/drawable/splash.png").toPath()));
        assertEquals(0, recognize(BridgeCalls.start(), "{\"imageBase64\":\"" + b64 + "\"}").getJSONArray("blocks").length());
    }

    @Test
    public void badInputIsRejectedWithItsPrefix() throws Exception {
        Bridge bridge = BridgeCalls.start();
        // With neither imageBase64 nor uri given, the call is rejected as bad input.
        assertTrue(recognize(bridge, "{}").getString("rejected").startsWith("bad-input:"));
        // An unlisted script such as "greek" makes the call bad input.
        assertTrue(recognize(bridge, "{\"uri\":\"x\",\"script\":\"greek\"}").getString("rejected").startsWith("bad-input:"));
        // "!!" is not valid Base64, so decoding fails.
        assertTrue(recognize(bridge, "{\"imageBase64\":\"!!\"}").getString("rejected").startsWith("decode-failed:"));
        // Well-formed Base64 whose bytes are not a decodable image also gives decode-failed.
        assertTrue(recognize(bridge, "{\"imageBase64\":\"bm90IGFuIGltYWdl\"}").getString("rejected").startsWith("decode-failed:"));
        // isAvailable reports true under the test runner.
        assertTrue(call(bridge, "BeldebexOcr", "isAvailable", "{}").getBoolean("available"));
    }
}
