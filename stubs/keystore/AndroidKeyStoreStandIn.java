// Stand-in for the device's Android Keystore (the "AndroidKeyStore" JCA provider), which
// Robolectric lacks: a KeyStore and an AES KeyGenerator that accept KeyGenParameterSpec and keep
// the generated keys in memory while this class is loaded. Unlike the device, the keys are plain
// SecretKeySpecs, so the JDK's own AES/GCM cipher uses them. Only what SecureVault calls works.
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
  private static final String NAME = "AndroidKeyStore";
  /**
   * Keys live only in this map while the class is loaded, unlike Android Keystore, which keeps
   * them on the device across restarts.
   */
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreStandIn() {
    super(NAME, "1.0", "Stand-in for Android Keystore");
    put("KeyStore." + NAME, Store.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
  }

  /**
   * Registers the provider; call before MainActivity is created. The JDK loads a provider's
   * classes through the provider's own class loader, so a provider left by another class loader
   * (an earlier Robolectric sandbox) is replaced by one whose classes see this loader's
   * KeyGenParameterSpec.
   */
  public static synchronized void install() {
    Provider current = Security.getProvider(NAME);
    if (current instanceof AndroidKeyStoreStandIn) return;
    if (current != null) Security.removeProvider(NAME);
    Security.addProvider(new AndroidKeyStoreStandIn());
  }

  private static UnsupportedOperationException unused() {
    return new UnsupportedOperationException("Not used by LumaDock");
  }

  /** The "AndroidKeyStore" KeyStore: loads without a stream and hands out generated keys. */
  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) {
      if (stream != null) throw new IllegalArgumentException("AndroidKeyStore loads no stream");
    }

    @Override public Key engineGetKey(String alias, char[] password) {
      return KEYS.get(alias);
    }

    @Override public Certificate[] engineGetCertificateChain(String alias) { throw unused(); }
    @Override public Certificate engineGetCertificate(String alias) { throw unused(); }
    @Override public Date engineGetCreationDate(String alias) { throw unused(); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password,
        Certificate[] chain) { throw unused(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw unused();
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw unused();
    }
    @Override public void engineDeleteEntry(String alias) { throw unused(); }
    @Override public Enumeration<String> engineAliases() { throw unused(); }
    @Override public boolean engineContainsAlias(String alias) { throw unused(); }
    @Override public int engineSize() { throw unused(); }
    @Override public boolean engineIsKeyEntry(String alias) { throw unused(); }
    @Override public boolean engineIsCertificateEntry(String alias) { throw unused(); }
    @Override public String engineGetCertificateAlias(Certificate cert) { throw unused(); }
    @Override public void engineStore(OutputStream stream, char[] password) { throw unused(); }
  }

  /** The "AES" KeyGenerator: like the device's, it is set up only by a KeyGenParameterSpec. */
  public static final class AesGenerator extends KeyGeneratorSpi {
    private String alias;
    private int bits;
    private SecureRandom random;

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
      }
      KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
      int size = spec.getKeySize() == -1 ? 128 : spec.getKeySize();
      if (size != 128 && size != 192 && size != 256) {
        throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + size);
      }
      alias = spec.getKeystoreAlias();
      bits = size;
      this.random = random != null ? random : new SecureRandom();
    }

    @Override protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
    }

    @Override protected void engineInit(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
    }

    @Override protected SecretKey engineGenerateKey() {
      if (alias == null) throw new IllegalStateException("Not initialized");
      byte[] bytes = new byte[bits / 8];
      random.nextBytes(bytes);
      // The key bytes are plain and readable here, unlike Android Keystore, whose keys never leave
      // it and whose getEncoded gives null.
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(alias, key);
      return key;
    }
  }
}
