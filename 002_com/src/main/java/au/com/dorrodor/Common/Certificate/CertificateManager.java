/*
 * Keeps one shared instance that edits the keystore file named by the inherited itsConfig. Each
 * editing method loads the store through the inherited loadKeyStore, changes an entry with the JDK
 * KeyStore API or the Bouncy Castle builders, writes the whole store back with saveKeyStore, and
 * logs the result. setCertStoreConfig must run before any of them, because they all read
 * itsConfig. The public editing methods are synchronized on the instance, so one load-change-save
 * cycle finishes before the next one starts, and two concurrent edits cannot overwrite each
 * other's file.
 */
package au.com.dorrodor.Common.Certificate;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton managing the application's keystore (the client trust and key store, or the web
 * server's for AppCertificateManager): its SSL context, and listing, creating, importing,
 * exporting and removing certificates.
 */
public class CertificateManager extends CertificateUtilities {

    private static Logger logger = LoggerFactory.getLogger(CertificateManager.class);

    /**
     * One algorithm signs both self-signed certificates and signing requests: an SHA-256 digest
     * signed with an RSA key, which matches the RSA keys that createCertificate generates.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * Private, so the holder class below is the only place an instance is made.
     */
    private CertificateManager() {
    }

    /**
     * Holder idiom: the JVM initialises this class, and so creates the instance, the first time
     * getInstance touches it. Class initialisation runs only once, even when several threads get
     * there at the same time.
     */
    private static class SingletonHolder {
        private static CertificateManager instance = new CertificateManager();
    }

    public static CertificateManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Load a keystore configuration from the properties [prefix]_https_keystore_file,
     * _keystore_type, _store_password and _key_password. Null when none of them is set.
     */
    public static CertificateStoreConfig loadConfigFromProperties(Properties p, String thePrefix) {
        // A null prefix reads the unprefixed keys. A prefix such as web reads
        // web_https_keystore_file, web_https_keystore_type and so on.
        String prefix = thePrefix == null ? "" : thePrefix + "_";
        String file = Util.getProperty(p, prefix + "https_keystore_file", null);
        String type = Util.getProperty(p, prefix + "https_keystore_type", null);
        String storePassword = Util.getProperty(p, prefix + "https_store_password", null);
        String keyPassword = Util.getProperty(p, prefix + "https_key_password", null);
        // Only when all four properties are missing is there no configuration. If any one of them
        // is set, a config is returned with the others defaulted.
        if (file == null && type == null && storePassword == null && keyPassword == null) {
            return null;
        }
        CertificateStoreConfig rc = new CertificateStoreConfig();
        rc.KeyStoreFile = file;
        rc.KeyStoreType = type;
        rc.StorePassword = storePassword;
        rc.KeyPassword = keyPassword;
        // The constructor already filled defaults, but the assignments above may have put nulls
        // back. This call fills them again; for example, with only a store password set, that
        // password also becomes the key password.
        rc.setDefaultValues();
        return rc;
    }

    /**
     * Use this keystore from now on; a missing keystore that may be created is created empty
     */
    @Override
    public synchronized void setCertStoreConfig(CertificateStoreConfig theConfig) {
        // The configuration is stored first, because loadKeyStore and saveKeyStore below read
        // itsConfig.
        super.setCertStoreConfig(theConfig);
        // A store is created only when the config allows creation, names a file, and that file is
        // absent, so an existing keystore is never overwritten here.
        if (theConfig != null && theConfig.AllowToCreate && !Util.isBlank(theConfig.KeyStoreFile)
            && !new File(theConfig.KeyStoreFile).exists()) {
            try {
                // loadKeyStore(true) gives an empty in-memory store for the missing file, and
                // saving it writes a new file protected by the store password.
                saveKeyStore(loadKeyStore(true));
                Util_Logger.info(logger, "Created keystore " + theConfig.KeyStoreFile);
            } catch (Exception e) {
                // A failure is logged and not thrown, so the new configuration stays in place even
                // when the file could not be written.
                Util_Logger.errorNoRaise(logger, "Error creating keystore " + theConfig.KeyStoreFile + ": " + e.getMessage(), e);
            }
        }
    }

    /**
     * Overrides the parent so that an unreadable or missing keystore is logged as an error instead
     * of being raised to the caller.
     */
    @Override
    public void logCertificates(String theCertType) {
        try {
            super.logCertificates(theCertType);
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, "Error listing " + theCertType + " certificates: " + e.getMessage(), e);
        }
    }

    public synchronized void removeCertificate(String theAlias) throws Exception {
        // false: removing from a store whose file does not exist fails, unless the configuration
        // allows creation.
        KeyStore ks = loadKeyStore(false);
        if (!ks.containsAlias(theAlias)) {
            throw new Exception("Certificate [" + theAlias + "] not found in keystore " + itsConfig.KeyStoreFile);
        }
        ks.deleteEntry(theAlias);
        saveKeyStore(ks);
        Util_Logger.info(logger, "Removed certificate [" + theAlias + "] from keystore " + itsConfig.KeyStoreFile);
    }

    /**
     * Create an RSA key with a self-signed certificate for this host, valid for the given days
     * @param theX509Extensions optional subject alternative names, as keytool writes them:
     * SAN=dns:host.domain,ip:127.0.0.1 (types dns, ip, email, uri)
     */
    public synchronized void createCertificate(String theAlias, int theValidityDays, String theX509Extensions) throws Exception {
        // true: a certificate can be created in a store that does not exist yet; the store is
        // written as a new file below.
        KeyStore ks = loadKeyStore(true);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();

        // Subject and issuer are the same CN of the local host name, which is what makes the
        // certificate self-signed.
        X500Name subject = new X500Name("CN=" + InetAddress.getLocalHost().getHostName());
        Date from = new Date();
        // The serial number is the current time in milliseconds. The validity runs from now to
        // theValidityDays calendar days later; for example, 365 gives an end date 365 days after
        // this moment.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(from.getTime()), from,
                Util.dateOffset(from, theValidityDays, Calendar.DATE), subject, keyPair.getPublic());
        if (!Util.isBlank(theX509Extensions)) {
            // Added as a non-critical extension.
            builder.addExtension(Extension.subjectAlternativeName, false, parseSubjectAlternativeNames(theX509Extensions));
        }
        ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keyPair.getPrivate());
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(signer));

        // The new chain holds only the self-signed certificate. KeyStore replaces any existing
        // entry with the same alias.
        ks.setKeyEntry(theAlias, keyPair.getPrivate(), getKeyPassword(), new Certificate[] { cert });
        saveKeyStore(ks);
        Util_Logger.info(logger, "Created certificate [" + theAlias + "] for " + subject + " in keystore " + itsConfig.KeyStoreFile);
    }

    private GeneralNames parseSubjectAlternativeNames(String theExtensions) throws Exception {
        int eq = theExtensions.indexOf('=');
        String name = eq < 0 ? "" : theExtensions.substring(0, eq).trim();
        if (!name.equalsIgnoreCase("SAN") && !name.equalsIgnoreCase("SubjectAlternativeName")) {
            throw new Exception("Unsupported X509 extension [" + theExtensions + "], only SAN=type:value,... is supported");
        }
        List<GeneralName> names = new ArrayList<>();
        // eq is at least 0 here, because text with no '=' has already been rejected. The items are
        // split on commas with the same column splitter the CSV parser uses.
        for (String item : Util.getColumns(theExtensions.substring(eq + 1), ',')) {
            int colon = item.indexOf(':');
            // An item without a colon gets an empty type, which falls to the default case and is
            // rejected. The type is matched case-insensitively.
            String type = colon < 0 ? "" : item.substring(0, colon).trim().toLowerCase();
            String value = item.substring(colon + 1).trim();
            switch (type) {
                case "dns":
                    names.add(new GeneralName(GeneralName.dNSName, value));
                    break;
                case "ip":
                    // Bouncy Castle turns the textual IP address into its address bytes.
                    names.add(new GeneralName(GeneralName.iPAddress, value));
                    break;
                case "email":
                    names.add(new GeneralName(GeneralName.rfc822Name, value));
                    break;
                case "uri":
                    names.add(new GeneralName(GeneralName.uniformResourceIdentifier, value));
                    break;
                default:
                    throw new Exception("Unsupported subject alternative name [" + item + "]");
            }
        }
        return new GeneralNames(names.toArray(new GeneralName[0]));
    }

    /**
     * Add the (first) certificate of a PEM or DER file as a trusted certificate
     */
    public synchronized void importCertificate(String theFile, String theAlias) throws Exception {
        // Only the first certificate in the file becomes the trusted entry; any further
        // certificates in a bundle are ignored.
        KeyStore ks = loadKeyStore(true);
        ks.setCertificateEntry(theAlias, readCertificates(theFile).get(0));
        saveKeyStore(ks);
        Util_Logger.info(logger, "Imported certificate [" + theAlias + "] from " + theFile + " to keystore " + itsConfig.KeyStoreFile);
    }

    /**
     * Append the certificates of the files to the chain of a private key entry
     */
    public synchronized void addCertificatesToChain(String theAlias, List<String> theFiles) throws Exception {
        // false: the alias must already exist, so the store file must exist too.
        KeyStore ks = loadKeyStore(false);
        // Fetches the key so it can be stored again: setKeyEntry needs the key together with the
        // new chain.
        Key key = getPrivateKey(ks, theAlias);
        // The current chain is copied into a mutable list. It stays first, and the certificates
        // from each file are appended in the order given; for example, a one-certificate chain
        // plus an intermediate file and a root file gives three.
        List<Certificate> chain = new ArrayList<>(List.of(ks.getCertificateChain(theAlias)));
        for (String file : theFiles) {
            // Paths are trimmed, so a list split from "a.pem, b.pem" still opens b.pem.
            chain.addAll(readCertificates(file.trim()));
        }
        ks.setKeyEntry(theAlias, key, getKeyPassword(), chain.toArray(new Certificate[0]));
        saveKeyStore(ks);
        Util_Logger.info(logger, "Certificate [" + theAlias + "] now has a chain of " + chain.size() + " certificates");
    }

    /**
     * Replace the certificate of a private key entry with the chain a certificate authority
     * returned for its signing request; the reply must hold the entry's public key
     */
    public synchronized void importCertificateSignRequestReply(String theAlias, String theReplyFile) throws Exception {
        KeyStore ks = loadKeyStore(false);
        Key key = getPrivateKey(ks, theAlias);
        List<Certificate> reply = readCertificates(theReplyFile);
        // Only the reply's first certificate is compared with the entry's current certificate. It
        // must carry the same public key, and the rest of the reply follows it as the chain.
        if (!reply.get(0).getPublicKey().equals(ks.getCertificate(theAlias).getPublicKey())) {
            throw new Exception("Certificate reply " + theReplyFile + " does not match the key of [" + theAlias + "]");
        }
        // The whole reply replaces the old chain, in file order, under the same key and key
        // password.
        ks.setKeyEntry(theAlias, key, getKeyPassword(), reply.toArray(new Certificate[0]));
        saveKeyStore(ks);
        Util_Logger.info(logger, "Imported signed certificate reply for [" + theAlias + "] from " + theReplyFile);
    }

    /**
     * Write the certificate of an entry to a PEM file
     */
    public synchronized void exportCertificate(String theAlias, String theFile) throws Exception {
        // Null when the alias is absent. For a key entry, KeyStore returns the first certificate
        // of its chain.
        Certificate cert = loadKeyStore(false).getCertificate(theAlias);
        if (cert == null) {
            throw new Exception("Certificate [" + theAlias + "] not found in keystore " + itsConfig.KeyStoreFile);
        }
        writePEM(cert, theFile);
        Util_Logger.info(logger, "Exported certificate [" + theAlias + "] to " + theFile);
    }

    /**
     * Write a PKCS#10 signing request (PEM) for a private key entry, with its subject and
     * subject alternative names
     */
    public synchronized void createCertificateSigningRequest(String theAlias, String theFile) throws Exception {
        KeyStore ks = loadKeyStore(false);
        PrivateKey key = getPrivateKey(ks, theAlias);
        X509Certificate cert = (X509Certificate)ks.getCertificate(theAlias);
        // The request reuses the subject and public key of the entry's current certificate, so an
        // entry made by createCertificate asks for the same host name.
        JcaPKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(cert.getSubjectX500Principal(), cert.getPublicKey());
        // getExtensionValue returns the extension value wrapped in a DER octet string. It is
        // unwrapped before being placed in the extension request, so the value is not wrapped
        // twice.
        byte[] san = cert.getExtensionValue(Extension.subjectAlternativeName.getId());
        if (san != null) {
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, new Extensions(
                    new Extension(Extension.subjectAlternativeName, false, ASN1OctetString.getInstance(san).getOctets())));
        }
        // The request is signed with the entry's own private key, which shows the certificate
        // authority that the requester holds that key.
        writePEM(builder.build(new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(key)), theFile);
        Util_Logger.info(logger, "Created certificate signing request for [" + theAlias + "] in " + theFile);
    }

    private PrivateKey getPrivateKey(KeyStore theKeyStore, String theAlias) throws Exception {
        // Missing aliases and trusted-certificate entries are rejected before getKey, so the cast
        // only ever sees key entries.
        if (!theKeyStore.isKeyEntry(theAlias)) {
            throw new Exception("No private key [" + theAlias + "] in keystore " + itsConfig.KeyStoreFile);
        }
        return (PrivateKey)theKeyStore.getKey(theAlias, getKeyPassword());
    }

    private List<Certificate> readCertificates(String theFile) throws Exception {
        try (InputStream in = new FileInputStream(theFile)) {
            // Reads every certificate in the stream, whether PEM or DER, in file order.
            Collection<? extends Certificate> certs = CertificateFactory.getInstance("X.509").generateCertificates(in);
            // An empty file is an error, so callers may rely on get(0) being present.
            if (certs.isEmpty()) {
                throw new Exception("No certificate found in " + theFile);
            }
            return new ArrayList<>(certs);
        }
    }

    private void writePEM(Object theObject, String theFile) throws Exception {
        // Try-with-resources closes the PEM writer before the file writer, so the encoded object
        // is flushed before the file is closed.
        try (Writer out = new FileWriter(theFile); JcaPEMWriter pem = new JcaPEMWriter(out)) {
            pem.writeObject(theObject);
        }
    }
}
