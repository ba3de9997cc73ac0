package au.com.dorrodor.Common.Certificate;

import java.util.Date;

/**
 * One keystore entry: its alias, whether it holds a private key or a trusted certificate, and
 * the certificate's subject, issuer and validity.
 */
public class CertificateDetail {
    public String Alias;
    /**
     * This is either "PrivateKey" or "TrustedCertificate".
     */
    public String EntryType;
    public String Subject;
    public String Issuer;
    public Date ValidFrom;
    public Date ValidTo;
}
