// Stand-in for the device's Android Keystore (the "AndroidKeyStore" JCA provider), which Robolectric lacks.
package ru.dalsanor.android.standin;

import java.lang.reflect.Method;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * In-memory stand-in for Android's "AndroidKeyStore" JCA provider (which Robolectric lacks):
 * KeyStore "AndroidKeyStore", KeyGenerator "AES" and KeyPairGenerator "EC", the
 * generators accepting android.security.keystore.KeyGenParameterSpec. Keys are plain JDK keys,
 * so Cipher/Signature come from the normal providers. The spec is read reflectively, so this
 * works whichever class loader (Robolectric sandbox or not) loaded KeyGenParameterSpec.
 */
public final class FakeAndroidKeyStoreProvider extends Provider {
  public static final String NAME = "AndroidKeyStore";
  private static final Map<String, Object[]> ENTRIES = new ConcurrentHashMap<>(); // alias -> {Key, Certificate[]}

  public FakeAndroidKeyStoreProvider() {
    super(NAME, "1.0", "In-memory AndroidKeyStore stand-in for JVM tests");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Aes.class.getName());
    put("KeyPairGenerator.EC", Ec.class.getName());
  }

  /** Idempotent; safe to call before every test. */
  public static synchronized void install() {
    if (Security.getProvider(NAME) == null) Security.addProvider(new FakeAndroidKeyStoreProvider());
  }

  public static void clearEntries() { ENTRIES.clear(); }

  // ---- KeyGenParameterSpec, read reflectively ----
  private static Object call(Object spec, String method) {
    try {
      Method m = spec.getClass().getMethod(method);
      return m.invoke(spec);
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("not a KeyGenParameterSpec: " + spec, e);
    }
  }

  private static String alias(AlgorithmParameterSpec spec) {
    if (spec == null || !spec.getClass().getName().equals("android.security.keystore.KeyGenParameterSpec")) {
      throw new IllegalArgumentException("AndroidKeyStore needs a KeyGenParameterSpec, got " + spec);
    }
    return (String) call(spec, "getKeystoreAlias");
  }

  private static int keySize(AlgorithmParameterSpec spec, int dflt) {
    int size = (Integer) call(spec, "getKeySize");
    return size > 0 ? size : dflt;
  }

  // ---- KeyStore ----
  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) {
      Object[] e = ENTRIES.get(alias);
      return e == null ? null : (Key) e[0];
    }
    @Override public Certificate[] engineGetCertificateChain(String alias) {
      Object[] e = ENTRIES.get(alias);
      return e == null || e[1] == null ? null : ((Certificate[]) e[1]).clone();
    }
    @Override public Certificate engineGetCertificate(String alias) {
      Certificate[] c = engineGetCertificateChain(alias);
      return c == null ? null : c[0];
    }
    /**
     * Gives the time of the call in this stub, not the time the entry was stored as Android's
     * AndroidKeyStore does.
     */
    @Override public Date engineGetCreationDate(String alias) { return ENTRIES.containsKey(alias) ? new Date() : null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      ENTRIES.put(alias, new Object[] {key, chain});
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      ENTRIES.put(alias, new Object[] {null, new Certificate[] {cert}});
    }
    @Override public void engineDeleteEntry(String alias) { ENTRIES.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(new ArrayList<>(ENTRIES.keySet())); }
    @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
    @Override public int engineSize() { return ENTRIES.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { Object[] e = ENTRIES.get(alias); return e != null && e[0] != null; }
    @Override public boolean engineIsCertificateEntry(String alias) { Object[] e = ENTRIES.get(alias); return e != null && e[0] == null; }
    @Override public String engineGetCertificateAlias(Certificate cert) {
      for (Map.Entry<String, Object[]> e : ENTRIES.entrySet()) {
        Certificate[] c = (Certificate[]) e.getValue()[1];
        if (c != null && c[0].equals(cert)) return e.getKey();
      }
      return null;
    }
    /** Like AndroidKeyStore: entries need no ProtectionParameter. */
    @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
      Object[] e = ENTRIES.get(alias);
      if (e == null) return null;
      if (e[0] == null) return new KeyStore.TrustedCertificateEntry(((Certificate[]) e[1])[0]);
      if (e[0] instanceof SecretKey) return new KeyStore.SecretKeyEntry((SecretKey) e[0]);
      return new KeyStore.PrivateKeyEntry((PrivateKey) e[0], (Certificate[]) e[1]);
    }
    /**
     * Does nothing in this stub; Android's AndroidKeyStore throws UnsupportedOperationException,
     * as it cannot be written to a stream.
     */
    @Override public void engineStore(java.io.OutputStream stream, char[] password) {}
    @Override public void engineLoad(java.io.InputStream stream, char[] password) {}
  }

  // ---- symmetric keys ----
  abstract static class SecretGen extends KeyGeneratorSpi {
    private final String algorithm;
    private final int defaultBits;
    private String alias;
    private int bits;
    private SecureRandom random = new SecureRandom();
    SecretGen(String algorithm, int defaultBits) { this.algorithm = algorithm; this.defaultBits = defaultBits; }
    @Override protected void engineInit(SecureRandom r) { throw new UnsupportedOperationException("init with a KeyGenParameterSpec"); }
    @Override protected void engineInit(int keysize, SecureRandom r) { throw new UnsupportedOperationException("init with a KeyGenParameterSpec"); }
    /**
     * Only the alias, key size and inner parameter spec are read; purposes, block modes and
     * user-authentication rules in the KeyGenParameterSpec are ignored, while Android's keystore
     * enforces them when the key is used.
     */
    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom r) {
      alias = alias(params);
      bits = keySize(params, defaultBits);
      if (r != null) random = r;
    }
    @Override protected SecretKey engineGenerateKey() {
      byte[] k = new byte[bits / 8];
      random.nextBytes(k);
      // A plain SecretKeySpec whose getEncoded returns the key bytes; keys from Android's keystore
      // return null there, as their material never leaves it.
      SecretKey key = new SecretKeySpec(k, algorithm);
      ENTRIES.put(alias, new Object[] {key, null});
      return key;
    }
  }
  public static final class Aes extends SecretGen { public Aes() { super("AES", 256); } }

  // ---- key pairs ----
  abstract static class PairGen extends KeyPairGeneratorSpi {
    private final String algorithm;
    private AlgorithmParameterSpec spec;
    PairGen(String algorithm) { this.algorithm = algorithm; }
    @Override public void initialize(int keysize, SecureRandom random) { throw new UnsupportedOperationException("init with a KeyGenParameterSpec"); }
    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) { alias(params); spec = params; }
    @Override public KeyPair generateKeyPair() {
      try {
        // getInstance without a provider name never lands here: this provider is added last
        KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm);
        AlgorithmParameterSpec inner = (AlgorithmParameterSpec) call(spec, "getAlgorithmParameterSpec");
        if (inner != null) g.initialize(inner);
        else if (algorithm.equals("EC")) g.initialize(new ECGenParameterSpec(keySize(spec, 256) == 384 ? "secp384r1" : "secp256r1"));
        else g.initialize(keySize(spec, 2048));
        KeyPair kp = g.generateKeyPair();
        ENTRIES.put(alias(spec), new Object[] {kp.getPrivate(), new Certificate[] {new FakeCertificate(kp.getPublic())}});
        return kp;
      } catch (GeneralSecurityException e) {
        throw new ProviderException(e);
      }
    }
  }
  public static final class Ec extends PairGen { public Ec() { super("EC"); } }

  /** Just enough of a certificate for keyStore.getCertificate(alias).getPublicKey(). */
  static final class FakeCertificate extends Certificate {
    private final PublicKey publicKey;
    FakeCertificate(PublicKey publicKey) { super("X.509"); this.publicKey = publicKey; }
    /**
     * Returns the encoded public key, not a DER X.509 certificate, and both verify methods accept
     * any key, unlike a real certificate.
     */
    @Override public byte[] getEncoded() { return publicKey.getEncoded(); }
    @Override public void verify(PublicKey key) {}
    @Override public void verify(PublicKey key, String sigProvider) {}
    @Override public String toString() { return "FakeCertificate[" + publicKey.getAlgorithm() + "]"; }
    @Override public PublicKey getPublicKey() { return publicKey; }
    @Override public boolean equals(Object o) { return o instanceof FakeCertificate && ((FakeCertificate) o).publicKey.equals(publicKey); }
    @Override public int hashCode() { return publicKey.hashCode(); }
  }

}
