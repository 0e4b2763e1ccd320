package com.beldebex.mobile;

import static com.beldebex.BridgeCalls.call;
import static com.beldebex.BridgeCalls.reject;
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
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class DeviceKeyPluginTest {

    @Test
    public void signaturesVerifyWithTheStablePublicKey() throws Exception {
        Bridge bridge = BridgeCalls.start();
        byte[] raw = Base64.getDecoder().decode(call(bridge, "DeviceKey", "publicKey", "{}").getString("publicKey"));
        assertEquals(65, raw.length);
        assertEquals(0x04, raw[0]);
        assertArrayEquals(raw, Base64.getDecoder().decode(call(bridge, "DeviceKey", "publicKey", "{}").getString("publicKey")));

        AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
        params.init(new ECGenParameterSpec("secp256r1"));
        PublicKey pub = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(
            new BigInteger(1, Arrays.copyOfRange(raw, 1, 33)), new BigInteger(1, Arrays.copyOfRange(raw, 33, 65))),
            params.getParameterSpec(ECParameterSpec.class)));
        for (String challenge : new String[] {"AQID", "c2lnbiBtZQ==", ""}) {
            byte[] rs = Base64.getDecoder().decode(call(bridge, "DeviceKey", "sign",
                "{\"challengeB64\":\"" + challenge + "\"}").getString("signature"));
            assertEquals(64, rs.length);
            Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
            verifier.initVerify(pub);
            verifier.update(Base64.getDecoder().decode(challenge));
            assertTrue(verifier.verify(rs));
        }
        assertEquals("missing challengeB64", reject(bridge, "DeviceKey", "sign", "{}"));
        assertFalse(call(bridge, "DeviceKey", "isHardwareBacked", "{}").getBoolean("hardwareBacked"));
    }
}
