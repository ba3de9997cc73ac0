/*
 * Supplies do-nothing defaults: the URL is parsed unchanged, no headers are produced and the
 * HttpClient builder is returned as is. Subclasses override getAuthenticationHeaders, and the
 * HttpURLConnection path copies those headers onto the connection.
 */
package au.com.dorrodor.Common.Web;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.http.HttpClient;
import java.util.HashMap;
import java.util.Map;

public abstract class WebClientAuthBase implements WebClientAuthInt {

    @Override
    public URL updateURL(String theURL) throws Exception {
        return new URL(theURL);
    }

    @Override
    public void addAuthentication(HttpURLConnection huc, String theBody) throws Exception {
        // setRequestProperty replaces any same-named header already on the connection.
        for (Map.Entry<String, String> i: this.getAuthenticationHeaders(huc.getURL(), theBody).entrySet()) {
            huc.setRequestProperty(i.getKey(), i.getValue());
        }
    }

    @Override
    public Map<String, String> getAuthenticationHeaders(URL theURL, String theBody) throws Exception {
        return new HashMap<>();
    }

    @Override
    public HttpClient.Builder addAuthentication(HttpClient.Builder b) {
        return b;
    }
    
}
