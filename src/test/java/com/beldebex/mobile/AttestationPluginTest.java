/*
 * Tests the Attestation plug-in's playIntegrityToken through the bridge. The returned token is
 * decoded from URL-safe Base64 into JSON, and the tests read the request's nonce and cloud project
 * number back from it. Further checks cover the rejections for a missing nonce and for one in
 * standard Base64.
 */
package com.beldebex.mobile;

import static com.beldebex.BridgeCalls.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beldebex.BridgeCalls;
import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class AttestationPluginTest {

    private static JSONObject token(Bridge bridge, String args) throws Exception {
        String token = call(bridge, "Attestation", "playIntegrityToken", args).getString("token");
        // The URL-safe decoder expects '-' and '_' where standard Base64 has '+' and '/'.
        return new JSONObject(new String(Base64.getUrlDecoder().decode(token), "UTF-8"));
    }

    @Test
    public void tokenCarriesTheRequest() throws Exception {
        Bridge bridge = BridgeCalls.start();
        // A nonce containing '-' and '_' passes through unchanged into requestDetails.
        JSONObject token = token(bridge, "{\"nonce\":\"bm9uY2UtMTIz_-\",\"cloudProjectNumber\":4242}");
        assertEquals("bm9uY2UtMTIz_-", token.getJSONObject("requestDetails").getString("nonce"));
        assertEquals(4242, token.getLong("cloudProjectNumber"));
        // With no cloudProjectNumber argument, the token has no such field.
        assertFalse(token(bridge, "{\"nonce\":\"AAAA\"}").has("cloudProjectNumber"));
    }

    @Test
    public void missingOrNonBase64NonceIsRejected() throws Exception {
        Bridge bridge = BridgeCalls.start();
        assertEquals("missing nonce", call(bridge, "Attestation", "playIntegrityToken", "{}").getString("rejected"));
        // '+' and '/' are outside the URL-safe alphabet; the rejection carries the "play integrity
        // failed" prefix.
        assertTrue(call(bridge, "Attestation", "playIntegrityToken", "{\"nonce\":\"a+b/c\"}")
            .getString("rejected").startsWith("play integrity failed"));
    }
}
