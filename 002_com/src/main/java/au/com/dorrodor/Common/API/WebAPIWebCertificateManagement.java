/*
 * Provides admin-only JSON endpoints under /api/web/certificates to list and delete certificates.
 * The GET handler picks its source from StoreType: SERVER, the default, reads the keystore named
 * in the web server's HTTPS config, and CLIENT reads the CertificateManager singleton. The POST
 * delete handler takes a JSON body of certificate details and removes each one from
 * CertificateManager by alias, returning a status sentence instead of raising errors.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Certificate.CertificateDetail;
import au.com.dorrodor.Common.Certificate.CertificateList;
import au.com.dorrodor.Common.Certificate.CertificateManager;
import au.com.dorrodor.Common.Certificate.CertificateStoreConfig;
import au.com.dorrodor.Common.Certificate.CertificateUtilities;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebParamValidatorTypeJSON;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebServer;

@WebPath("/api/web/certificates")
public class WebAPIWebCertificateManagement {

	@WebGET (
			AdminAccessOnly = true,
			Action = AuthorisationActionEnum.READ
		)
	@WebContent (WebContent.MediaType.APPLICATION_JSON)
	public String getCertificateList(
			@WebParam (
					  source = "StoreType",
					  mandatory = false,
					  validatorParam = WebParamValidationEnum.STR_OBJECT_ID,
					  defaultValue = "SERVER"
					 ) 
			String theStoreType
		)
	throws Exception {

		CertificateList list = new CertificateList();
		
		// Matching is case-insensitive. Any value other than SERVER or CLIENT returns a list whose
		// Certificates field is left as the CertificateList constructor set it.
		if (theStoreType.equalsIgnoreCase("SERVER")) {
			// Get the server keystore certificates
			CertificateStoreConfig config = WebServer.getInstance().getConfig().HTTPS;
			CertificateUtilities util = new CertificateUtilities();
			// The store config must be set on the utility before getCertificateList reads the
			// keystore.
			util.setCertStoreConfig(config);
			list.Certificates = util.getCertificateList();
		} else if (theStoreType.equalsIgnoreCase("CLIENT")) {
			// Get the client certificates held by the certificate manager
			list.Certificates = CertificateManager.getInstance().getCertificateList();
		}
		
		// Convert to JSON
		return JsonUtilities.toJson(list);
	}
	
	@WebPOST (
			AdminAccessOnly = true,
			Action = AuthorisationActionEnum.WRITE,
			Path = "delete"
		)
	@WebContent (WebContent.MediaType.APPLICATION_JSON)
	public String removeCertificates(
			@WebParam (
					  source = "_body",
					  mandatory = true,
					  validator = WebParamValidatorTypeJSON.class
					) 
			DeleteSet theCertificates
		)
	throws Exception {

		String status = null;
		try {
			int counter = 0;
			if (theCertificates != null && theCertificates.Certificates != null) {
				CertificateManager cm = CertificateManager.getInstance();
				for (CertificateDetail cd : theCertificates.Certificates) {
					// Remove certificate from key store
					cm.removeCertificate(cd.Alias);
					// The counter counts removal calls that returned. If one throws partway
					// through, earlier aliases stay removed and the failure message replaces the
					// count.
					counter++;
				}
			}
			status = "Successfully removed [" + counter + "] certificates";
		} catch (Exception e) {
			// Errors come back as status text, so the handler returns normally whether or not
			// removal succeeded.
			status = "Failed to remove certificates: " + e.getMessage();
		}
		
		// Final status
		return status;
	}
	
}
