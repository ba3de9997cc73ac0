/*
 * Contract for authentication strategies: URL rewriting and header setting for HttpURLConnection,
 * a hook on the HttpClient builder, and a plain header map that WebClient also uses for
 * WebSockets.
 */
package au.com.dorrodor.Common.Web;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.http.HttpClient;
import java.util.Map;

public interface WebClientAuthInt {
    
    // HttpURLConnection
    public abstract URL updateURL(String theURL) throws Exception;
    public abstract void addAuthentication(HttpURLConnection huc, String theBody) throws Exception;

    // Supports HttpClient
    public abstract HttpClient.Builder addAuthentication(HttpClient.Builder b);
    
    // Generic
    public abstract Map<String, String> getAuthenticationHeaders(URL theURL, String theBody) throws Exception;

}
