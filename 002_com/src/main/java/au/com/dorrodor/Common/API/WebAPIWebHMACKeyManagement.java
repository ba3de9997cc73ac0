/*
 * Provides an admin-only POST endpoint at /api/web/hmackey. It takes the request body, validated
 * as a hex key, hands it to KeyManager to replace the HMAC key, and reports the outcome as a
 * status string.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Authentication.KeyManager;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;

@WebPath("/api/web/hmackey")
public class WebAPIWebHMACKeyManagement {

	@WebPOST (
			  AdminAccessOnly = true,
			  Action = AuthorisationActionEnum.WRITE
			 )
	@WebContent (WebContent.MediaType.APPLICATION_JSON)
	public String updateKey(
			@WebParam (
					  source = "_body",
					  mandatory = true,
					  validatorParam = WebParamValidationEnum.STR_HEX_KEY
					) 
			String theNewKey
		)
	throws Exception {

		String status = null;
		try {
			KeyManager.getInstance().updateHMACKey(theNewKey);
			status = "Successfully updated HMAC key to [" + theNewKey + "]";
		} catch (Exception e) {
			// A failed update is caught and described in the returned text rather than propagated.
			status = "Failed to update HMAC key: " + e.getMessage();
		}
		
		// Final status
		return status;
	}
	
}
