/*
 * Sends HTTP GET and POST requests and opens WebSockets using settings held on one instance:
 * proxy, connection and transfer timeouts, a choice between the JVM default and a
 * CertificateManager SSL context, an optional UUID and a pluggable authentication provider. The
 * fluent setters return the instance so they can be chained before any request. Each doGet or
 * doPost lets the provider rewrite the URL, builds the connection through getHttpURLConnection,
 * adds provider headers and X-UUID, sends the request and hands the connection to readResponse.
 * Failures are logged and come back as a null response rather than an exception, so callers must
 * check for null.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Certificate.CertificateManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Zip.ZipUtilities;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebClient {

    private static Logger logger = LoggerFactory.getLogger(WebClient.class);

    /**
     * Null means HTTP requests go direct with Proxy.NO_PROXY, which also bypasses any system proxy
     * selector; for WebSockets no proxy is set on the builder.
     */
    private        Proxy                   itsProxy;
    /**
     * In seconds; null leaves the connection's own default, otherwise the value is multiplied by
     * 1000, so 30 becomes a 30000 ms connect timeout.
     */
    private        Integer                 itsTimeoutConnectionSecs;
    /**
     * In seconds and used only as the HttpURLConnection read timeout; null sets none.
     */
    private        Integer                 itsTimeoutTransferSecs;
    /**
     * When non-null, sent as the X-UUID header on every GET and POST.
     */
    private        UUID                    itsUUID;
    private        String                  itsUsername;
    private        String                  itsPassword;
    /**
     * The default provider keeps the URL as given and adds no headers, so requests go out
     * unauthenticated until another provider is set.
     */
    private        WebClientAuthInt        itsAuthProvider = new WebClientAuthNone();
    /**
     * True keeps the JVM's default SSL setup; false makes HTTPS connections and wss WebSockets use
     * the SSLContext from CertificateManager.
     */
    private        boolean                 itsUseDefaultSSLContext  = true;

    
    
    public WebClient setTimeoutConnectionSecs(Integer theTimeoutConnectionSecs) {
        this.itsTimeoutConnectionSecs = theTimeoutConnectionSecs;
        return this;
    }
    
    
    public WebClient setTimeoutTransferSecs(Integer theTimeoutTransferSecs) {
        this.itsTimeoutTransferSecs = theTimeoutTransferSecs;
        return this;
    }
    
    
    /**
     * A blank address leaves any earlier proxy in place; otherwise an HTTP-type proxy is built
     * from the address and port.
     */
    public WebClient setProxy(String theProxyAddress, Integer theProxyPort) {
        if(!Util.isBlank(theProxyAddress)) {
            InetSocketAddress sa = new InetSocketAddress(theProxyAddress, theProxyPort);
            this.itsProxy = new Proxy(Proxy.Type.HTTP, sa);
        }
        return this;
    }
    
    
    @SuppressFBWarnings(value="EI_EXPOSE_REP2", justification="Class is consumed by trusted code")
    public WebClient setProxy(Proxy theProxy) {
        this.itsProxy = theProxy;
        return this;
    }
    
    
    public WebClient setUseDefaultSSLContext(boolean theUseDefaultSSLContext)
    {
        this.itsUseDefaultSSLContext = theUseDefaultSSLContext;
        return this;
    }
    
    
    public UUID getUUID() { return this.itsUUID; }
    public void setUUID(UUID theUUID) { this.itsUUID = theUUID; }



    @SuppressFBWarnings(value="EI_EXPOSE_REP2", justification="Method is consumed by trusted code")
    public WebClient setAuthProvider(WebClientAuthInt theAuthProvider)
    {
        this.itsAuthProvider = theAuthProvider;
        return this;
    }
    

    /**
     * Stores basic authentication credentials when both are non-blank
     * @param theUsername
     * @param thePassword
     */
    public void setBasicAuthDetails(String theUsername, String thePassword)
    {
        // If either value is blank, the earlier credentials are kept unchanged.
        if(!Util.isBlank(theUsername) && !Util.isBlank(thePassword)) {
            this.itsUsername = theUsername;
            this.itsPassword = thePassword;
        }
    }
    
    
    /**
     * Placeholder for API Key authentication; currently has no effect
     * @param theAPIKey
     */
    public void setAPIAuthDetails(String theAPIKey)
    {
        if(!Util.isBlank(theAPIKey)) {
            
        }
    }
    
    
    
    /**
     * Creates a connection object to a HTTP/HTTPS source
     * @param theRequestMethod                  One of GET, POST, PUT, DELETE
     * @param theURL                            HTTP URL to connect to
     * @param theRequestHeaderValues            Custom headers to add to the HTTP request
     * @return                                  HttpURLConnection object (or null on failure)
     * @throws ApplicationException 
     */
    public HttpURLConnection getHttpURLConnection(String theRequestMethod, URL theURL, Map<String, String> theRequestHeaderValues) throws ApplicationException 
    {
        // Stays null if opening fails, so the catch block only disconnects a connection that was
        // actually created.
        HttpURLConnection huc = null;
        boolean isHTTPS;
        
        try {
            // The protocol picks the HttpsURLConnection cast, which is what lets a custom SSL
            // socket factory be set further down.
            isHTTPS = theURL.getProtocol().equalsIgnoreCase("https");
    
            if(isHTTPS) {
                if(itsProxy == null)
                    huc = (HttpsURLConnection)theURL.openConnection(Proxy.NO_PROXY);
                else
                    huc = (HttpsURLConnection)theURL.openConnection(itsProxy);
            } else {
                if(itsProxy == null)
                    huc = (HttpURLConnection)theURL.openConnection(Proxy.NO_PROXY);
                else
                    huc = (HttpURLConnection)theURL.openConnection(itsProxy);
            }
    
            huc.setRequestMethod(theRequestMethod);
            huc.setAllowUserInteraction(false);
            huc.setDoInput(true);
            // Output is enabled only for POST and PUT, the methods that write a body; GET and
            // DELETE leave it off.
            huc.setDoOutput(theRequestMethod.equalsIgnoreCase("POST") || theRequestMethod.equalsIgnoreCase("PUT"));
            if(itsTimeoutConnectionSecs != null) {
                huc.setConnectTimeout(itsTimeoutConnectionSecs * 1000);
            }
            if(itsTimeoutTransferSecs != null) {
                huc.setReadTimeout(itsTimeoutTransferSecs * 1000);
            }
            huc.setUseCaches(false);
            
            // Apply custom SSLContext if configured
            if(isHTTPS) {
                if (itsUseDefaultSSLContext) {
                    Util_Logger.debug(logger, "Using default JRE key store to connect to: " + theURL.getPath());
                } else {
                    Util_Logger.debug(logger, "Using client key store to connect to: " + theURL.getPath());
                    // Fetched from the CertificateManager singleton on every HTTPS connection and
                    // applied only to this connection's socket factory.
                    SSLContext ctx = CertificateManager.getInstance().getSslContext();
                    ((HttpsURLConnection)huc).setSSLSocketFactory(ctx.getSocketFactory());
                }
            }
    
            // Add any custom headers
            if(theRequestHeaderValues != null) {
                for (Map.Entry<String, String> i:theRequestHeaderValues.entrySet()) {
                    // addRequestProperty appends values; provider headers and X-UUID set later
                    // with setRequestProperty replace any same-named value taken from this map.
                    huc.addRequestProperty(i.getKey(), i.getValue());
                }
            }
    
        } catch (Exception e) {
            // Any failure, including an unknown request method, discards the connection and
            // returns null instead of throwing.
            if(huc != null)
                huc.disconnect();
    
            huc = null;
            // The query string is left out as it may carry an API key
            Util_Logger.error(logger, "Error connecting to HTTP URL " + theURL.getProtocol() + "://" + theURL.getHost() + theURL.getPath() + ": " + e.getMessage(), e);   // We do not return the exception
        }
        
        return huc;
    }


    /**
     * Reads a web response
     * @param huc
     * @return
     * @throws IOException
     */
    @SuppressFBWarnings(value="DM_STRING_CTOR", justification="Avoid holding object references")
    public WebHttpResponse readResponse(HttpURLConnection huc) throws IOException {
        // Only status 200 reads the normal stream; every other code, even 201 or 204, takes the
        // error branch, where for example a 201 with no error stream falls back to the input
        // stream. Lines are joined with \n, so \r\n endings become \n and no trailing newline is
        // kept; bytes are decoded with the platform default charset.
        WebHttpResponse whr = new WebHttpResponse();
        // getResponseCode sends the request if it has not been sent yet, so a connection failure
        // first surfaces here as an IOException.
        whr.ReturnCode = huc.getResponseCode();
        if(!Util.isBlank(huc.getContentType())) {
            whr.ContentType = new String(huc.getContentType());
        }
        String contentEncoding = huc.getContentEncoding();

        if (huc.getResponseCode() == HttpURLConnection.HTTP_OK) {
            if(Util.isBlank(contentEncoding)) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(huc.getInputStream()))) {
                    whr.Body = br.lines().collect(Collectors.joining("\n"));
                }
            } else {
                // Only gzip is decoded; any other encoding, such as deflate, throws before a body
                // is read.
                if(contentEncoding.equalsIgnoreCase("gzip")) {
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(new GZIPInputStream(huc.getInputStream())))) {
                        whr.Body = br.lines().collect(Collectors.joining("\n"));
                    }
                    
                } else {
                    throw new IOException("Unsupported Content-Encoding in web response [" + contentEncoding + "]");
                }
            }

        } else {
            // The error stream is null when the server sent no data, so it is checked before
            // reading.
            if(huc.getErrorStream() != null) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(huc.getErrorStream()))) {
                    whr.Body = br.lines().collect(Collectors.joining("\n"));
                }
            }
            // Falls back to the input stream when the error stream is empty; for error codes this
            // call may throw IOException, in which case the response message is used.
            if(Util.isBlank(whr.Body)) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(huc.getInputStream()))) {
                    whr.Body = br.lines().collect(Collectors.joining("\n"));
                } catch (IOException e) {
                    // No body is available; the response message below is used instead
                }
            }
            if(Util.isBlank(whr.Body)) { // We will always have something in the response
                whr.Body = huc.getResponseMessage();
            }
        }
        return whr;
    }


    /**
     * 
     * @param theURL
     * @param theRequestHeaders
     * @return
     * @throws ApplicationException
     */
    public WebHttpResponse doGet(String theURL, Map<String, String> theRequestHeaders) throws ApplicationException 
    {
        // Stays null on any failure; the caught exception is logged, never returned.
        WebHttpResponse whr = null;
        HttpURLConnection huc = null;
        
        try {
            // The provider may rewrite the URL, as the API-key provider does by appending
            // name=value; if the connection comes back null the next call throws and the catch
            // turns it into a null result.
            huc = getHttpURLConnection("GET", itsAuthProvider.updateURL(theURL), theRequestHeaders);
            // GET has no body, so null is passed to any body-based signature.
            itsAuthProvider.addAuthentication(huc, null);
            
            if(this.itsUUID != null) {
                huc.setRequestProperty("X-UUID", this.itsUUID.toString());
            }

            // Explicit here, though readResponse would also trigger it through getResponseCode.
            huc.connect();
            whr = readResponse(huc);            
            huc.disconnect();
        } catch(Exception e) {
            try {
                if(huc != null)
                    huc.disconnect();
            } catch(Exception e1) {
                // Ignore
            }
            // theURL is the caller's string, so a key appended by updateURL does not appear in
            // this message.
            Util_Logger.error(logger, "Error transferring HTTP request from " + theURL + ": " + e.getMessage(), e);   // We do not return the exception
        }
        
        if(whr != null && !Util.isBlank(whr.Body))
            Util_Logger.debug(logger, "API response body is " + whr.Body);
        
        return whr;
    }

    
    /**
     * 
     * @param theURL
     * @param theRequestHeaders
     * @param theMediaType
     * @param theData
     * @return
     * @throws ApplicationException
     */
    public WebHttpResponse doPost(String theURL, Map<String, String> theRequestHeaders, WebContent.MediaType theMediaType, String theData) throws ApplicationException 
    {
        WebHttpResponse whr = null;
        HttpURLConnection huc = null;
        
        try {
            huc = getHttpURLConnection("POST", itsAuthProvider.updateURL(theURL), theRequestHeaders);
            // The provider receives the uncompressed text, so any signature covers theData before
            // the gzip step.
            itsAuthProvider.addAuthentication(huc, theData);

            if(this.itsUUID != null) {
                huc.setRequestProperty("X-UUID", this.itsUUID.toString());
            }

            // Apply any Content-Encoding specified in the headers
            String contentEncoding = null;
            // Header names match ignoring case and the last match wins; the header was already
            // copied to the connection, so the server is told the encoding applied below.
            if(theRequestHeaders != null) {
                for (Map.Entry<String, String> e: theRequestHeaders.entrySet()) {
                    if(e.getKey().equalsIgnoreCase("Content-Encoding")) {
                        contentEncoding = e.getValue();
                    }
                }
            }

            byte[] bytesToTransmit;
            if(Util.isBlank(contentEncoding)) {
                // With no encoding the text goes as bytes in the platform default charset; a null
                // theData throws here and the call returns null.
                bytesToTransmit = theData.getBytes();
            } else {
                // The whole body is compressed in memory before anything is sent.
                if(contentEncoding.equalsIgnoreCase("gzip")) {
                    try (ByteArrayOutputStream fos = new ByteArrayOutputStream()) {
                        ZipUtilities.gzip(new ByteArrayInputStream(theData.getBytes()), fos);
                        bytesToTransmit = fos.toByteArray();
                    }
                } else {
                    throw new IOException("Unsupported Content-Encoding [" + contentEncoding + "] is web POST");
                }
            }

            // Media type names map to MIME types by replacing '_' with '/'
            huc.setRequestProperty("Content-Type", theMediaType.toString().replace('_','/'));
            // The length counts the bytes actually sent, so with gzip it is the compressed size,
            // not theData's; the line above turns APPLICATION_JSON into APPLICATION/JSON.
            huc.setRequestProperty("Content-Length", Integer.toString(bytesToTransmit.length));
            // getOutputStream connects implicitly, so every header must be set before this line;
            // the connect call that follows is then ignored because the connection is already
            // open.
            huc.getOutputStream().write(bytesToTransmit);
            
            huc.connect();
            whr = readResponse(huc);            
            huc.disconnect();
        } catch(Exception e) {
            try {
                if(huc != null)
                    huc.disconnect();
            } catch(Exception e1) {
                // Ignore
            }
            Util_Logger.error(logger, "Error transferring data to " + theURL + ": " + e.getMessage(), e);   // We do not return the exception
        }
        
        if(whr != null && !Util.isBlank(whr.Body))
            Util_Logger.debug(logger, "API response body is " + whr.Body);
        
        return whr;
    }
    
    
    public WebSocket connectToWebSocket(String theURL, Map<String, String> theRequestHeaders, WebSocket.Listener theListener) throws Exception
    {
        // A new HttpClient is built on every call from this instance's settings.
        HttpClient.Builder clientBuilder = HttpClient.newBuilder();
        
        // The client SSL context is used only for wss URLs, matched ignoring case, and only when
        // the default context is switched off.
        if(theURL.toLowerCase().startsWith("wss://") && !itsUseDefaultSSLContext) {
            clientBuilder = clientBuilder.sslContext(CertificateManager.getInstance().getSslContext());
        }
        
        if(itsTimeoutConnectionSecs != null) {
            // Duration.ofSeconds takes the seconds directly, so no millisecond conversion is
            // needed here.
            clientBuilder = clientBuilder.connectTimeout(Duration.ofSeconds(itsTimeoutConnectionSecs));
        }
        
        if(itsProxy != null) {
            // The proxy's address must be an InetSocketAddress, as the one built by
            // setProxy(String, Integer) is.
            clientBuilder = clientBuilder.proxy(ProxySelector.of((InetSocketAddress)itsProxy.address()));
        }
        
        HttpClient client = clientBuilder.build();
        
        WebSocket.Builder wsBuilder = client.newWebSocketBuilder();
        
        if(theRequestHeaders != null) {
            for(Map.Entry<String,String> i: theRequestHeaders.entrySet()) {
                wsBuilder.header(i.getKey(), i.getValue());
            }
        }      

        if(this.itsAuthProvider != null) {
            // Provider headers follow the caller's; getAuthenticationHeaders gets null for both
            // URL and body because no request exists yet.
            for(Map.Entry<String, String> i: this.itsAuthProvider.getAuthenticationHeaders(null, null).entrySet()) {
                wsBuilder.header(i.getKey(), i.getValue());
            }
            
        }
        
        // join blocks until the handshake finishes and rethrows any failure wrapped in a
        // CompletionException.
        return wsBuilder.buildAsync(URI.create(theURL),  theListener).join();
    }
}
