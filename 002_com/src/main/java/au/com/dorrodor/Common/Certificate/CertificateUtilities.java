/*
 * Reads the keystore named by the protected itsConfig, which setCertStoreConfig assigns and
 * subclasses share. loadKeyStore opens the file with the store password; getSslContext and
 * getCertificateList build on it, and logCertificates builds on the list. Every call reloads the
 * file, so changes that another method has saved show up on the next call. getKeyPassword falls
 * back to the store password when no key password is set.
 */
package au.com.dorrodor.Common.Certificate;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a keystore: the SSL context of its keys and trusted certificates, and its entries.
 */
public class CertificateUtilities {

    private static Logger logger = LoggerFactory.getLogger(CertificateUtilities.class);

    protected CertificateStoreConfig itsConfig;

    public CertificateUtilities() {
    }

    public void setCertStoreConfig(CertificateStoreConfig theConfig) {
        itsConfig = theConfig;
    }

    /**
     * SSL context whose keys and trusted certificates are those of the keystore
     */
    public SSLContext getSslContext() throws Exception {
        // false: a missing file is an error unless the configuration allows creation, in which
        // case an empty store is used.
        KeyStore ks = loadKeyStore(false);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The single key password is used for every key entry in the store.
        kmf.init(ks, getKeyPassword());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Every certificate in the same store is trusted, so one file acts as both the key store
        // and the trust store of the context.
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    public List<CertificateDetail> getCertificateList() throws Exception {
        KeyStore ks = loadKeyStore(false);
        List<CertificateDetail> rc = new ArrayList<>();
        for (String alias : Collections.list(ks.aliases())) {
            CertificateDetail detail = new CertificateDetail();
            detail.Alias = alias;
            // Any entry that is not a key entry is reported as a trusted certificate.
            detail.EntryType = ks.isKeyEntry(alias) ? "PrivateKey" : "TrustedCertificate";
            Certificate cert = ks.getCertificate(alias);
            // An entry with no certificate, or one that is not X.509, keeps a null subject, issuer
            // and validity dates.
            if (cert instanceof X509Certificate) {
                X509Certificate x509 = (X509Certificate)cert;
                detail.Subject = x509.getSubjectX500Principal().getName();
                detail.Issuer = x509.getIssuerX500Principal().getName();
                detail.ValidFrom = x509.getNotBefore();
                detail.ValidTo = x509.getNotAfter();
            }
            rc.add(detail);
        }
        return rc;
    }

    /**
     * Log each entry of the keystore, labelled with the kind of store
     */
    public void logCertificates(String theCertType) throws Exception {
        List<CertificateDetail> list = getCertificateList();
        Util_Logger.info(logger, theCertType + " keystore " + itsConfig.KeyStoreFile + " holds " + list.size() + " certificates");
        for (CertificateDetail detail : list) {
            Util_Logger.info(logger, theCertType + " certificate [" + detail.Alias + "] " + detail.EntryType + ", subject [" + detail.Subject
                    + "], issuer [" + detail.Issuer + "], valid " + Util.dateToStr(detail.ValidFrom, "dd/MM/yyyy HH:mm:ss")
                    + " to " + Util.dateToStr(detail.ValidTo, "dd/MM/yyyy HH:mm:ss"));
        }
    }

    /**
     * Load the keystore. A missing file gives an empty keystore when theAllowMissing is set or the
     * configuration allows the store to be created, otherwise an error.
     */
    protected KeyStore loadKeyStore(boolean theAllowMissing) throws Exception {
        // Every other method reaches the file through here, so an unset configuration or a blank
        // file name fails early with a clear message.
        if (itsConfig == null || Util.isBlank(itsConfig.KeyStoreFile)) {
            throw new Exception("No keystore is configured");
        }
        KeyStore ks = KeyStore.getInstance(itsConfig.KeyStoreType);
        File file = new File(itsConfig.KeyStoreFile);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                ks.load(in, getStorePassword());
            }
        } else if (theAllowMissing || itsConfig.AllowToCreate) {
            // load(null, null) initialises an empty store in memory; nothing is written until
            // saveKeyStore runs.
            ks.load(null, null);
        } else {
            throw new Exception("Unable to find keystore " + itsConfig.KeyStoreFile);
        }
        return ks;
    }

    protected void saveKeyStore(KeyStore theKeyStore) throws Exception {
        // Overwrites the whole file with the store's current contents, protected by the store
        // password.
        try (OutputStream out = new FileOutputStream(itsConfig.KeyStoreFile)) {
            theKeyStore.store(out, getStorePassword());
        }
    }

    protected char[] getStorePassword() {
        return itsConfig.StorePassword == null ? null : itsConfig.StorePassword.toCharArray();
    }

    protected char[] getKeyPassword() {
        // A null or blank key password falls back to the store password.
        return Util.isBlank(itsConfig.KeyPassword) ? getStorePassword() : itsConfig.KeyPassword.toCharArray();
    }
}
