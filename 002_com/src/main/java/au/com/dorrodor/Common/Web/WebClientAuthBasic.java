/*
 * Basic authentication from a stored username and password, given either as an Authorization
 * header or as an HttpClient authenticator.
 */
package au.com.dorrodor.Common.Web;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.http.HttpClient;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class WebClientAuthBasic extends WebClientAuthBase {

    private String itsUsername;
    private String itsPassword;
    
    public WebClientAuthBasic setBasicAuthCredentials(String theUsername, String thePassword) {
        this.itsUsername = theUsername;
        this.itsPassword = thePassword;
        return this;
    }
    

    @Override
    public HttpClient.Builder addAuthentication(HttpClient.Builder b) { 
        // Create an authentication provider to deal with HttpClient
        // The credentials are copied to locals captured by the anonymous authenticator
        final String un = this.itsUsername;
        final String pw = this.itsPassword;

        // The authenticator returns the same credentials on every challenge and builds a new char
        // array each time.
        return b.authenticator(new Authenticator() {
            
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(un, pw.toCharArray());
            }
        });
    }
    
    @Override
    public Map<String, String> getAuthenticationHeaders(URL theURL, String theBody) throws Exception {
        Map<String, String> headers = new HashMap<>();
        
        // For user and pass the value is Basic followed by the Base64 of user:pass, with bytes
        // taken in the platform default charset; null fields become the text null.
        String combined = this.itsUsername + ":" + this.itsPassword;
        headers.put("AUTHORIZATION"  , "Basic " + new String(Base64.encodeBase64(combined.getBytes())));
            
        return headers;    
    }
    
}
