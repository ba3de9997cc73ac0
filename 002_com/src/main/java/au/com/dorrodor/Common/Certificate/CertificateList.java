package au.com.dorrodor.Common.Certificate;

import java.util.List;

/**
 * The entries of a keystore, as returned by the certificate web API.
 */
public class CertificateList {
    public List<CertificateDetail> Certificates;
}
