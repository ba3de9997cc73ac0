/*
 * Signs each request with the stored API key and a millisecond timestamp through
 * WebHelper.signRequest.
 */
package au.com.dorrodor.Common.Web;

import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WebClientAuthHMAC extends WebClientAuthBase {

    private String itsAPIKey;
    
    public WebClientAuthHMAC setAPIKey(String theAPIKey) {
        this.itsAPIKey = theAPIKey;
        return this;
    }
    
    @Override
    public Map<String, String> getAuthenticationHeaders(URL theURL, String theBody) throws Exception {
        Map<String, String> headers = new HashMap<>();
        
        // The same millisecond value is both signed and sent in X-TIMESTAMP, so the two always
        // carry one instant.
        long timestamp = new Date().getTime();
        
        headers.put("AUTHORIZATION"  , "HMAC " + WebHelper.signRequest(this.itsAPIKey, theURL, theBody, timestamp));
        headers.put("X-TIMESTAMP"    , Long.toString(timestamp));
        
        return headers;
    }
    
}
