/*
 * Checks the DeviceKey plug-in. Its public key must be an uncompressed P-256 point that stays the
 * same across calls, and signatures over decoded challenges must verify against it. Signatures
 * arrive as 64 raw bytes of r followed by s, which the JDK verifies with its P1363-format ECDSA.
 * The test also checks the rejection for a missing challenge and that the key is not reported as
 * hardware-backed under Robolectric.
 */
package com.beldebex.mobile;

import static com.beldebex.BridgeCalls.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.beldebex.BridgeCalls;
import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class DeviceKeyPluginTest {

    private static byte[] call64(Bridge bridge, String method, String args, String key) throws Exception {
        // Decodes the named result field as standard Base64.
        return Base64.getDecoder().decode(call(bridge, "DeviceKey", method, args).getString(key));
    }

    @Test
    public void signaturesVerifyWithTheStablePublicKey() throws Exception {
        Bridge bridge = BridgeCalls.start();
        byte[] raw = call64(bridge, "publicKey", "{}", "publicKey");
        // 65 bytes: the 0x04 uncompressed prefix, then a 32-byte X and a 32-byte Y.
        assertEquals(65, raw.length);
        assertEquals(0x04, raw[0]);
        // A second call returns the same bytes, so the key persists between calls.
        assertArrayEquals(raw, call64(bridge, "publicKey", "{}", "publicKey"));

        AlgorithmParameters p256 = AlgorithmParameters.getInstance("EC");
        p256.init(new ECGenParameterSpec("secp256r1"));
        Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        // Bytes 1 to 32 are X and bytes 33 to 64 are Y, read as unsigned integers on the secp256r1
        // curve.
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
            new BigInteger(1, Arrays.copyOfRange(raw, 1, 33)), new BigInteger(1, Arrays.copyOfRange(raw, 33, 65))),
            p256.getParameterSpec(ECParameterSpec.class))));
        // The empty challenge checks a signature over zero bytes.
        for (String challenge : new String[] {"AQID", "c2lnbiBtZQ==", ""}) {
            byte[] rs = call64(bridge, "sign", "{\"challengeB64\":\"" + challenge + "\"}", "signature");
            // 64 bytes: r and s at 32 bytes each, with no DER wrapping.
            assertEquals(64, rs.length);
            // verify resets the Signature, so each pass starts with only this challenge's bytes.
            verifier.update(Base64.getDecoder().decode(challenge));
            assertTrue(verifier.verify(rs));
        }
        assertEquals("missing challengeB64", call(bridge, "DeviceKey", "sign", "{}").getString("rejected"));
        assertFalse(call(bridge, "DeviceKey", "isHardwareBacked", "{}").getBoolean("hardwareBacked"));
    }
}
