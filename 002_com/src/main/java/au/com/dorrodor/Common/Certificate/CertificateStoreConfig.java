package au.com.dorrodor.Common.Certificate;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ObjectStreamException;

/**
 * A keystore: its file, type and passwords. AllowToCreate lets a missing keystore file be created.
 */
@XStreamAlias("CertificateStore")
@SuppressFBWarnings(value="PA_PUBLIC_PRIMITIVE_ATTRIBUTE",justification="Configuration class consumed by trusted code, encapsulation of properties is not really required")
public class CertificateStoreConfig {
    public String KeyStoreFile;
    public String KeyStoreType;
    public String StorePassword;
    public String KeyPassword;
    public boolean AllowToCreate;

    /**
     * Defaults are filled at construction, so a config built in code already has them.
     */
    public CertificateStoreConfig() {
        setDefaultValues();
    }

    /**
     * Fills only null fields: a PKCS12 store, password "changeit", keys under the store password
     */
    public void setDefaultValues() {
        if (KeyStoreType == null) {
            KeyStoreType = "PKCS12";
        }
        if (StorePassword == null) {
            StorePassword = "changeit";
        }
        if (KeyPassword == null) {
            // The store password is defaulted first, so an unset key password also becomes
            // "changeit". Keep this order.
            KeyPassword = StorePassword;
        }
    }

    /**
     * XStream calls readResolve after building the object, which fills the defaults for fields the
     * XML leaves out.
     */
    protected Object readResolve() throws ObjectStreamException {
        setDefaultValues();
        return this;
    }
}
