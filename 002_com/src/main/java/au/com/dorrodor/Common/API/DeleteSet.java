package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Certificate.CertificateDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * *****************************************************************************
 * Internal POJO used to represent the data in a certificate delete to the web API *
 * *
 *****************************************************************************
 */
class DeleteSet {

    /**
     * Starts as an empty list, so a delete set with no certificates serialises as an empty list
     * rather than null.
     */
    public List<CertificateDetail> Certificates;

    public DeleteSet() {
        Certificates = new ArrayList<>();
    }
}
