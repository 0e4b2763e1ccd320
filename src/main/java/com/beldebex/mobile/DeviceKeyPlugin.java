/*
 * Exposes one device-bound P-256 signing key to JavaScript through Capacitor. publicKey and sign
 * both go through ensurePrivateKey, which creates the key on first use. publicKey returns the
 * public point as base64 raw bytes. sign returns a base64 64-byte r||s signature over a
 * caller-supplied challenge. isHardwareBacked only reads the key and never creates it, so before
 * the first publicKey or sign call it finds no key and reports false. All methods meet only
 * through the AndroidKeyStore entry named by ALIAS.
 */
package com.beldebex.mobile;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;

@CapacitorPlugin(name = "DeviceKey")
public class DeviceKeyPlugin extends Plugin {

    private static final String KS = "AndroidKeyStore";
    /**
     * Every method looks up the same keystore entry under this alias, so changing it orphans any
     * key already created on installed devices.
     */
    private static final String ALIAS = "BeldebexDeviceKey";

    /** Creates the device P-256 key in AndroidKeyStore if it does not exist. */
    private PrivateKey ensurePrivateKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(KS);
        // The AndroidKeyStore provider must be loaded, with a null parameter, before any alias
        // lookup works.
        ks.load(null);
        if (ks.containsAlias(ALIAS)) {
            // An existing key is returned as is, without checking its curve or purpose.
            return (PrivateKey) ks.getKey(ALIAS, null);
        }
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KS);
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(
            ALIAS, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256);
        try {
            // Request StrongBox; ignored where the builder does not support it.
            b.setIsStrongBoxBacked(true);
        } catch (Throwable ignore) { }
        // The fallback runs for any exception from initialize or generateKeyPair. It rebuilds the
        // same spec without the StrongBox flag.
        try {
            kpg.initialize(b.build());
            return kpg.generateKeyPair().getPrivate();
        } catch (Exception e) {
            // StrongBox requested but unavailable — retry without it.
            KeyGenParameterSpec.Builder t = new KeyGenParameterSpec.Builder(
                ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256);
            kpg.initialize(t.build());
            return kpg.generateKeyPair().getPrivate();
        }
    }

    /** Raw 65-byte uncompressed P-256 public point: 0x04 || X(32) || Y(32). */
    private String publicRawB64() throws Exception {
        KeyStore ks = KeyStore.getInstance(KS);
        ks.load(null);
        // Keys generated in AndroidKeyStore carry a self-signed certificate, and the public key is
        // read from it. This needs the entry to exist already, which is why publicKey calls
        // ensurePrivateKey first.
        PublicKey pub = ks.getCertificate(ALIAS).getPublicKey();
        ECPoint w = ((ECPublicKey) pub).getW();
        // Each coordinate is forced to exactly 32 bytes, so raw is always 1 + 32 + 32 = 65 bytes.
        byte[] x = toFixed(w.getAffineX(), 32);
        byte[] y = toFixed(w.getAffineY(), 32);
        byte[] raw = new byte[65];
        raw[0] = 0x04;
        System.arraycopy(x, 0, raw, 1, 32);
        System.arraycopy(y, 0, raw, 33, 32);
        return Base64.encodeToString(raw, Base64.NO_WRAP);
    }

    /**
     * BigInteger.toByteArray is signed big-endian. A 32-byte value whose top bit is set comes back
     * as 33 bytes with a leading 0x00, which the first branch drops. A value such as 0x00AB...
     * comes back shorter and is left-padded with zeros.
     */
    private static byte[] toFixed(BigInteger v, int len) {
        byte[] b = v.toByteArray();
        if (b.length == len) return b;
        byte[] out = new byte[len];
        if (b.length > len) {
            System.arraycopy(b, b.length - len, out, 0, len);
        } else {
            System.arraycopy(b, 0, out, len - b.length, b.length);
        }
        return out;
    }

    /** ASN.1 DER ECDSA signature -> IEEE-P1363 raw r||s (64 bytes). */
    private static byte[] derToP1363(byte[] der) throws Exception {
        int i = 0;
        if (der[i++] != 0x30) throw new Exception("bad DER: no SEQUENCE");
        int seqLen = der[i++] & 0xff;
        // In long-form DER lengths, 0x81 means one length byte follows and 0x82 means two. This
        // step only advances i past those bytes.
        if ((seqLen & 0x80) != 0) {
            int n = seqLen & 0x7f; seqLen = 0;
            for (int k = 0; k < n; k++) seqLen = (seqLen << 8) | (der[i++] & 0xff);
        }
        if (der[i++] != 0x02) throw new Exception("bad DER: no INTEGER r");
        // Each INTEGER is minimal signed DER, so r or s may be 33 bytes (leading 0x00) or fewer
        // than 32. Converting with signum 1 and then toFixed normalises both to 32 bytes.
        int rLen = der[i++] & 0xff;
        byte[] r = new byte[rLen];
        System.arraycopy(der, i, r, 0, rLen); i += rLen;
        if (der[i++] != 0x02) throw new Exception("bad DER: no INTEGER s");
        int sLen = der[i++] & 0xff;
        byte[] s = new byte[sLen];
        System.arraycopy(der, i, s, 0, sLen);
        byte[] out = new byte[64];
        System.arraycopy(toFixed(new BigInteger(1, r), 32), 0, out, 0, 32);
        System.arraycopy(toFixed(new BigInteger(1, s), 32), 0, out, 32, 32);
        return out;
    }

    @PluginMethod
    public void publicKey(PluginCall call) {
        try {
            ensurePrivateKey();
            JSObject ret = new JSObject();
            ret.put("publicKey", publicRawB64());
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("device key public: " + e.getMessage());
        }
    }

    @PluginMethod
    public void sign(PluginCall call) {
        try {
            String challengeB64 = call.getString("challengeB64");
            if (challengeB64 == null) { call.reject("missing challengeB64"); return; }
            byte[] challenge = Base64.decode(challengeB64, Base64.DEFAULT);
            PrivateKey priv = ensurePrivateKey();
            // SHA256withECDSA hashes the challenge itself, so callers pass the raw message rather
            // than a digest. The output is DER, typically 70 to 72 bytes.
            Signature sig = Signature.getInstance("SHA256withECDSA");
            sig.initSign(priv);
            sig.update(challenge);
            byte[] der = sig.sign();
            // The DER signature is converted to fixed-width r||s (IEEE P1363) before it is
            // returned to JavaScript.
            byte[] p1363 = derToP1363(der);
            JSObject ret = new JSObject();
            ret.put("signature", Base64.encodeToString(p1363, Base64.NO_WRAP));
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("device key sign: " + e.getMessage());
        }
    }

    @PluginMethod
    public void isHardwareBacked(PluginCall call) {
        boolean hw = false;
        try {
            KeyStore ks = KeyStore.getInstance(KS);
            ks.load(null);
            // If no key exists, getKey yields null, and priv.getAlgorithm then throws. The same
            // happens in the fallback, so hw stays false.
            PrivateKey priv = (PrivateKey) ks.getKey(ALIAS, null);
            KeyFactory factory = KeyFactory.getInstance(priv.getAlgorithm(), KS);
            KeyInfo info = factory.getKeySpec(priv, KeyInfo.class);
            // SECURITY_LEVEL_TRUSTED_ENVIRONMENT (TEE) or _STRONGBOX.
            int level = info.getSecurityLevel();
            // A software-only security level counts as false.
            hw = (level == KeyProperties.SECURITY_LEVEL_STRONGBOX
                || level == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT);
        } catch (Throwable e) {
            // getSecurityLevel unavailable — fall back to the boolean.
            try {
                KeyStore ks = KeyStore.getInstance(KS);
                ks.load(null);
                PrivateKey priv = (PrivateKey) ks.getKey(ALIAS, null);
                KeyFactory factory = KeyFactory.getInstance(priv.getAlgorithm(), KS);
                KeyInfo info = factory.getKeySpec(priv, KeyInfo.class);
                hw = info.isInsideSecureHardware();
            } catch (Throwable ignore) { }
        }
        // This method always resolves, never rejects. Any failure reads as hardwareBacked false.
        JSObject ret = new JSObject();
        ret.put("hardwareBacked", hw);
        call.resolve(ret);
    }
}
