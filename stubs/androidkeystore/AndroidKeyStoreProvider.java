// Stand-in for the device's AndroidKeyStore, which Robolectric lacks (see README). This device has
// no secure hardware and no StrongBox; its keys are software P-256 pairs kept for the process's life.
package androidkeystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** KeyStore, KeyPairGenerator "EC" (with a KeyGenParameterSpec) and KeyFactory "EC" (to KeyInfo). */
public final class AndroidKeyStoreProvider extends Provider {

    /**
     * Keys live only in these static maps, so they last for the process and are shared by every
     * provider instance, while the device's keystore keeps keys across app restarts.
     */
    private static final Map<String, KeyPair> PAIRS = new ConcurrentHashMap<>();
    private static final Map<String, KeyGenParameterSpec> SPECS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "stand-in for the device keystore");
        put("KeyStore.AndroidKeyStore", KeyStoreSpi.class.getName());
        put("KeyPairGenerator.EC", KeyPairGeneratorSpi.class.getName());
        put("KeyFactory.EC", KeyFactorySpi.class.getName());
    }

    /** Installs the provider afresh, as the device does when an application starts. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static final class KeyStoreSpi extends java.security.KeyStoreSpi {
        /**
         * The stream and password are ignored here; Android's own keystore rejects a non-null
         * stream with an IllegalArgumentException.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return PAIRS.containsKey(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            // The private key is an ordinary software key whose material can be read out, whereas
            // private keys from the device's keystore return null from getEncoded.
            return PAIRS.containsKey(alias) ? PAIRS.get(alias).getPrivate() : null;
        }

        /** A certificate that carries the public key; the device's self-signed one is not made. */
        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyPair pair = PAIRS.get(alias);
            return pair == null ? null : new Certificate("X.509") {
                @Override
                public PublicKey getPublicKey() {
                    return pair.getPublic();
                }

                @Override
                public String toString() {
                    return pair.getPublic().toString();
                }

                // The app does not use these.
                @Override public byte[] getEncoded() { throw new UnsupportedOperationException(); }
                @Override public void verify(PublicKey k) { throw new UnsupportedOperationException(); }
                @Override public void verify(PublicKey k, String p) { throw new UnsupportedOperationException(); }
            };
        }

        // The app does not use these.
        @Override public Certificate[] engineGetCertificateChain(String a) { throw new UnsupportedOperationException(); }
        @Override public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }
        @Override public int engineSize() { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsKeyEntry(String a) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String a) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String a) { throw new UnsupportedOperationException(); }
        @Override public Date engineGetCreationDate(String a) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException(); }
        @Override public String engineGetCertificateAlias(Certificate c) { throw new UnsupportedOperationException(); }
        @Override public void engineStore(OutputStream s, char[] p) { throw new UnsupportedOperationException(); }
    }

    public static final class KeyPairGeneratorSpi extends java.security.KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("needs a KeyGenParameterSpec");
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec.isStrongBoxBacked()) throw new StrongBoxUnavailableException("no StrongBox on this device");
            try {
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC);
                kpg.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = kpg.generateKeyPair();
                PAIRS.put(spec.getKeystoreAlias(), pair);
                SPECS.put(spec.getKeystoreAlias(), spec);
                return pair;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        // The app does not use this.
        @Override public void initialize(int keysize, SecureRandom r) { throw new UnsupportedOperationException(); }
    }

    /** Describes a key of this keystore as KeyInfo: software-backed, no user authentication. */
    public static final class KeyFactorySpi extends java.security.KeyFactorySpi {
        @Override
        @SuppressWarnings("unchecked")
        public <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            for (Map.Entry<String, KeyPair> e : PAIRS.entrySet()) {
                if (!keySpec.equals(KeyInfo.class) || !e.getValue().getPrivate().equals(key)) continue;
                KeyGenParameterSpec spec = SPECS.get(e.getKey());
                // Key size is fixed at 256, and user authentication, validity dates and secure
                // hardware are reported as absent whatever the spec said, while the device's
                // KeyInfo gives the key's real size and the spec's authentication and validity
                // settings.
                return (T) new KeyInfo(e.getKey(), false, KeyProperties.ORIGIN_GENERATED, 256,
                    null, null, null, spec.getPurposes(), spec.getEncryptionPaddings(),
                    spec.getSignaturePaddings(), spec.getDigests(), spec.getBlockModes(),
                    false, 0, 0, false, false, false, false, false, false,
                    KeyProperties.SECURITY_LEVEL_SOFTWARE, KeyProperties.UNRESTRICTED_USAGE_COUNT);
            }
            throw new InvalidKeySpecException("not a key of this keystore, or not KeyInfo");
        }

        // The app does not use these.
        @Override public PublicKey engineGeneratePublic(KeySpec s) { throw new UnsupportedOperationException(); }
        @Override public PrivateKey engineGeneratePrivate(KeySpec s) { throw new UnsupportedOperationException(); }
        @Override public Key engineTranslateKey(Key k) { throw new UnsupportedOperationException(); }
    }
}
