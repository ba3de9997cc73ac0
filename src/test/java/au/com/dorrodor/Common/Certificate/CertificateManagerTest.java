/*
 * Drives the CertificateManager singleton over PKCS12 files in a temporary folder. Each
 * setCertStoreConfig call switches the store that later calls use. loadConfigFromProperties reads
 * the <prefix>_https_* settings and returns null when the file setting for that prefix is absent.
 * The test creates certificates, exports them, writes a signing request, imports a reply and chain
 * certificates, and adds and removes a trusted entry, checking which misuses throw.
 */
package au.com.dorrodor.Common.Certificate;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateManagerTest
{
  @TempDir
  Path dir;

  /**
   * Only the file is set; every other store setting keeps its default.
   */
  static CertificateStoreConfig store(Path theFile)
  {
    CertificateStoreConfig rc = new CertificateStoreConfig();
    rc.KeyStoreFile = theFile.toString();
    return rc;
  }

  @Test
  void settingsNameTheStoreOrGiveNone()
  {
    Properties p = new Properties();
    assertNull(CertificateManager.loadConfigFromProperties(p, "client"));
    p.setProperty("web_server_https_keystore_file", "w.jks");
    p.setProperty("web_server_https_keystore_type", "JKS");
    p.setProperty("web_server_https_store_password", "pw");
    // Only web_server settings exist, so the client prefix still gives null. The store_password
    // setting fills KeyPassword.
    assertNull(CertificateManager.loadConfigFromProperties(p, "client"));
    CertificateStoreConfig c = CertificateManager.loadConfigFromProperties(p, "web_server");
    assertEquals("w.jks", c.KeyStoreFile);
    assertEquals("JKS", c.KeyStoreType);
    assertEquals("pw", c.KeyPassword);
  }

  @Test
  void certificatesMoveBetweenStoresAndRequestsCarryTheKey() throws Exception
  {
    CertificateManager cm = CertificateManager.getInstance();
    CertificateStoreConfig missing = store(dir.resolve("none.p12"));
    cm.setCertStoreConfig(missing);
    // A store file that is missing cannot be listed. Once AllowToCreate is set, setting the config
    // creates an empty file.
    assertThrows(Exception.class, () -> cm.getCertificateList());
    missing.AllowToCreate = true;
    cm.setCertStoreConfig(missing);
    assertTrue(Files.exists(dir.resolve("none.p12")));
    assertEquals(List.of(), cm.getCertificateList());

    cm.setCertStoreConfig(store(dir.resolve("server.p12")));
    cm.createCertificate("srv", 30, "SAN=dns:localhost");
    cm.createCertificate("other", 30, null);
    // A SAN specification is accepted, but an EKU specification makes createCertificate throw.
    assertThrows(Exception.class, () -> cm.createCertificate("bad", 30, "EKU=serverAuth"));
    cm.exportCertificate("srv", dir.resolve("srv.pem").toString());
    cm.exportCertificate("other", dir.resolve("other.pem").toString());
    cm.createCertificateSigningRequest("srv", dir.resolve("srv.csr").toString());
    try (PEMParser parser = new PEMParser(Files.newBufferedReader(dir.resolve("srv.csr"))))
    {
      PKCS10CertificationRequest csr = (PKCS10CertificationRequest)parser.readObject();
      // The request for srv carries exactly one attribute.
      assertEquals(1, csr.getAttributes().length);
    }
    // a reply must hold the entry's own public key
    assertThrows(Exception.class, () -> cm.importCertificateSignRequestReply("srv", dir.resolve("other.pem").toString()));
    cm.importCertificateSignRequestReply("srv", dir.resolve("srv.pem").toString());
    // other.pem is appended to srv's chain after srv's own certificate was accepted as the reply.
    cm.addCertificatesToChain("srv", List.of(dir.resolve("other.pem").toString()));

    cm.setCertStoreConfig(store(dir.resolve("client.p12")));
    // An imported certificate becomes a TrustedCertificate entry under the alias that was given.
    cm.importCertificate(dir.resolve("srv.pem").toString(), "trusted");
    CertificateDetail detail = cm.getCertificateList().get(0);
    assertEquals("trusted", detail.Alias);
    assertEquals("TrustedCertificate", detail.EntryType);
    assertTrue(detail.ValidTo.after(detail.ValidFrom));
    cm.removeCertificate("trusted");
    assertEquals(List.of(), cm.getCertificateList());
    // Removing the alias a second time throws. A signing request needs a key entry, and a trusted
    // certificate entry has no private key.
    assertThrows(Exception.class, () -> cm.removeCertificate("trusted"));
    assertThrows(Exception.class, () -> cm.createCertificateSigningRequest("trusted", dir.resolve("x.csr").toString()));
  }
}
