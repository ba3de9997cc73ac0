/*
 * Authenticates by adding the key name and value to the request URL's query string; no headers are
 * added.
 */
package au.com.dorrodor.Common.Web;

import java.net.URL;

public class WebClientAuthAPIKey extends WebClientAuthBase {

    private String itsAPIKeyName;
    private String itsAPIKeyValue;
    
    public WebClientAuthAPIKey setAPIKey(String theAPIKeyName, String theAPIKeyValue) {
        itsAPIKeyName  = theAPIKeyName;
        itsAPIKeyValue = theAPIKeyValue;
        return this;
    }
    
    @Override
    public URL updateURL(String theURL) throws Exception {
        String url;
        
        // Add the API key as a URL parameter
        if (theURL.contains("?")) {
            url = theURL + "&" + this.itsAPIKeyName + "=" + this.itsAPIKeyValue;
        } else {
            url = theURL + "?" + this.itsAPIKeyName + "=" + this.itsAPIKeyValue;
        }

        return new URL(url);
    }
    
}
