package com.beldebex.mobile;

import static com.beldebex.BridgeCalls.call;
import static com.beldebex.BridgeCalls.reject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beldebex.BridgeCalls;
import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class AttestationPluginTest {

    private static JSONObject token(Bridge bridge, String args) throws Exception {
        String token = call(bridge, "Attestation", "playIntegrityToken", args).getString("token");
        return new JSONObject(new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8));
    }

    @Test
    public void tokenCarriesTheRequestAndVouchesForNothing() throws Exception {
        Bridge bridge = BridgeCalls.start();
        JSONObject token = token(bridge, "{\"nonce\":\"bm9uY2UtMTIzNDU2Nzg5MA_-\",\"cloudProjectNumber\":4242}");
        assertEquals("bm9uY2UtMTIzNDU2Nzg5MA_-", token.getJSONObject("requestDetails").getString("nonce"));
        assertEquals("com.beldebex.mobile", token.getJSONObject("requestDetails").getString("requestPackageName"));
        assertEquals(4242, token.getLong("cloudProjectNumber"));
        assertEquals("UNLICENSED", token.getJSONObject("accountDetails").getString("appLicensingVerdict"));
        assertFalse(token(bridge, "{\"nonce\":\"AAAA\"}").has("cloudProjectNumber"));
    }

    @Test
    public void missingOrNonBase64NonceIsRejected() throws Exception {
        Bridge bridge = BridgeCalls.start();
        assertEquals("missing nonce", reject(bridge, "Attestation", "playIntegrityToken", "{}"));
        assertTrue(reject(bridge, "Attestation", "playIntegrityToken", "{\"nonce\":\"a+b/c\"}")
            .startsWith("play integrity failed"));
    }
}
