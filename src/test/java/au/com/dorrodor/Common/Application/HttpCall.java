/*
 * Sends one HTTP request with HttpURLConnection and keeps its status, body and headers in a result
 * whose fields are final. When a key is given, call adds an AUTHORIZATION header of the form "HMAC
 * <signature>", computed by WebHelper.signRequest over the URL, body and time. It also adds
 * X-TIMESTAMP carrying that same time, so the server can check the two together. Caller headers
 * are applied after these. get and post pass the current clock time and no extra headers.
 */
package au.com.dorrodor.Common.Application;

import au.com.dorrodor.Common.Web.WebHelper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain HTTP calls of the tests, signed as WebClientAuthHMAC signs them when a key is given.
 */
public final class HttpCall {

    public final int code;
    public final String body;
    public final Map<String, java.util.List<String>> headers;

    private HttpCall(int theCode, String theBody, Map<String, java.util.List<String>> theHeaders) {
        code = theCode;
        body = theBody;
        headers = theHeaders;
    }

    /** The first value of a response header, whatever the case of its name */
    public String header(String theName) {
        // Header names are matched regardless of case. The status line is stored under a null key,
        // and equalsIgnoreCase(null) is false, so that entry is passed over.
        for (Map.Entry<String, java.util.List<String>> e : headers.entrySet()) {
            if (theName.equalsIgnoreCase(e.getKey())) {
                // A header with several values gives only its first value.
                return e.getValue().get(0);
            }
        }
        return null;
    }

    /** A call signed with theKey at theTime (milliseconds), unsigned when theKey is null */
    public static HttpCall call(String theMethod, String theURL, String theBody, String theKey, long theTime, Map<String, String> theHeaders) throws Exception {
        URL u = new URL(theURL);
        HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setRequestMethod(theMethod);
        // Redirects are not followed. A 3xx response comes back as the code, and its Location
        // header stays readable through header().
        c.setInstanceFollowRedirects(false);
        if (theKey != null) {
            // The signature and X-TIMESTAMP use the same theTime. Every request property must be
            // set before getOutputStream, because that call connects.
            c.setRequestProperty("AUTHORIZATION", "HMAC " + WebHelper.signRequest(theKey, u, theBody, theTime));
            c.setRequestProperty("X-TIMESTAMP", Long.toString(theTime));
        }
        if (theHeaders != null) {
            theHeaders.forEach(c::setRequestProperty);
        }
        if (theBody != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(theBody.getBytes(StandardCharsets.UTF_8));
        }
        int code = c.getResponseCode();
        // getInputStream throws for codes of 400 and above, so those codes are read from the error
        // stream. For example, a 500 body comes from getErrorStream. When that stream is null, the
        // body is "".
        var in = code < 400 ? c.getInputStream() : c.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        return new HttpCall(code, body, c.getHeaderFields());
    }

    public static HttpCall get(String theURL, String theKey) throws Exception {
        return call("GET", theURL, null, theKey, System.currentTimeMillis(), null);
    }

    public static HttpCall post(String theURL, String theBody, String theKey) throws Exception {
        return call("POST", theURL, theBody, theKey, System.currentTimeMillis(), null);
    }
}
