/*
 * Tests KeyStoreAdapter against JKS and PKCS12 stores written at test time from the single key
 * that TestKeys makes. It covers loading by file, or by stream with type and provider, and reading
 * certificates, keys and entries. It also checks the state after a wrong store password, storing
 * with a backup, and the static PKCS12 extract helpers. The key is created once before all tests,
 * after the provider is registered, and every test writes its stores into its own temporary
 * directory.
 */
package de.prinelix.xmlsec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.braravel.bmu.rule.xmlsec.XmlSecFassade;
import de.prinelix.util.OpenFiles;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeyStoreAdapterTest {

  private static KeyStore.PrivateKeyEntry _entry;

  @BeforeAll
  static void createKey() throws Exception {
    // registers the provider "BC" that PKCS12 stores are read with
    XmlSecFassade.getInstance();
    _entry = TestKeys.erz();
  }

  @Test
  void loadJksAndPkcs12(@TempDir Path dir) throws Exception {
    File jks = TestKeys.write(dir.resolve("test.jks").toFile(), "JKS", "asys", _entry);
    // Loads the JKS through the file. TestKeys.write uses one password for both the store and the
    // key entry, so the same password opens both.
    KeyStoreAdapter ksa = KeyStoreAdapter.getInstance(jks, TestKeys.PW);
    assertTrue(ksa.isLoaded());
    assertEquals(_entry.getCertificate(), ksa.getCertificate("asys"));
    assertEquals(_entry.getPrivateKey(), ksa.getPrivateKey("asys", TestKeys.PW));
    assertEquals(_entry.getCertificate(), ksa.getPrivateKeyEntry("asys", TestKeys.PW).getCertificate());
    assertTrue(ksa.getEntry("asys", TestKeys.PW) instanceof KeyStore.PrivateKeyEntry);
    assertEquals(1, ksa.getCertificateChain("asys").length);
    // An unknown alias yields null rather than an exception, while a wrong key password below
    // throws XmlSecException.
    assertNull(ksa.getCertificate("unknown"));
    assertThrows(XmlSecException.class, () -> ksa.getPrivateKey("asys", "wrong".toCharArray()));

    File p12 = TestKeys.write(dir.resolve("test.p12").toFile(), "PKCS12", "erz", _entry);
    try (InputStream is = new FileInputStream(p12)) {
      // The stream, store type and provider name are given explicitly, and the path is passed
      // beside the stream.
      KeyStoreAdapter ksaP12 = KeyStoreAdapter.getInstance(p12.getPath(), is, TestKeys.PW, "PKCS12", "BC");
      assertEquals("erz", ksaP12.getKeyAlias());
      // Keys are compared by their encoding, so the check holds whatever key class the provider
      // returns.
      assertArrayEquals(_entry.getPrivateKey().getEncoded(), ksaP12.getPrivateKey("erz", TestKeys.PW).getEncoded());
    }
  }

  @Test
  void brokenStoreIsNotLoaded(@TempDir Path dir) throws Exception {
    File jks = TestKeys.write(dir.resolve("test.jks").toFile(), "JKS", "asys", _entry);
    // A wrong store password does not make getInstance throw; the adapter comes back unloaded.
    KeyStoreAdapter ksa = KeyStoreAdapter.getInstance(jks, "wrong".toCharArray());
    assertFalse(ksa.isLoaded());
    // Once unloaded, the certificate lookup throws IllegalStateException while getKeyAlias throws
    // XmlSecException.
    assertThrows(IllegalStateException.class, () -> ksa.getCertificate("asys"));
    assertThrows(XmlSecException.class, () -> ksa.getKeyAlias());
  }

  @Test
  void storeKeepsABackupAndClosesTheFile(@TempDir Path dir) throws Exception {
    KeyStore ks = KeyStore.getInstance("JKS");
    ks.load(null, null);
    ks.setKeyEntry("asys", _entry.getPrivateKey(), TestKeys.PW, _entry.getCertificateChain());
    Path file = dir.resolve("store.jks");
    // Storing must leave no open handle on the written file.
    KeyStoreAdapter.storeKeyStore(ks, file.toString(), TestKeys.PW);
    assertFalse(OpenFiles.isOpen(file));
    KeyStoreAdapter.storeKeyStore(ks, file.toString(), TestKeys.PW);
    // The first store found no file there. The second keeps the existing file as a backup beside
    // the new store, so the directory holds two files.
    assertEquals(2, dir.toFile().list().length);
  }

  @Test
  void extractFromPkcs12(@TempDir Path dir) throws Exception {
    File p12 = TestKeys.write(dir.resolve("test.p12").toFile(), "PKCS12", "erz", _entry);
    // Each extraction reads its own fresh stream, since a stream that has been read once cannot be
    // read again.
    try (InputStream is = new FileInputStream(p12)) {
      assertEquals(_entry.getCertificate(), KeyStoreAdapter.extractCertFromP12(is, TestKeys.PW));
    }
    try (InputStream is = new FileInputStream(p12)) {
      assertArrayEquals(_entry.getPrivateKey().getEncoded(),
          KeyStoreAdapter.extractPrivateKeyFromP12(is, TestKeys.PW).getEncoded());
    }
    try (InputStream is = new FileInputStream(p12)) {
      assertEquals(_entry.getCertificate(), KeyStoreAdapter.extractPrivateKeyEntryFromP12(is, TestKeys.PW).getCertificate());
    }
    try (InputStream is = new FileInputStream(p12)) {
      assertThrows(XmlSecException.class, () -> KeyStoreAdapter.extractCertFromP12(is, "wrong".toCharArray()));
    }
  }
}
