/*
 * Base HTTP handler for the JDK's built-in HttpServer that gates every request by client IP and
 * hands allowed ones to a subclass. handle, which subclasses cannot override, reads host rules
 * from the shared WebServer configuration, then either reads the body and calls processRequest or
 * answers 403. outputResponse writes the status, any configured extra headers and the body, then
 * closes the body stream, so it can be called only once per exchange.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Network.IPUtilities;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class WebHandlerBase implements HttpHandler{

    private static Logger logger = LoggerFactory.getLogger(WebHandlerBase.class);

    public abstract void processRequest(HttpExchange t, String RequestBody) throws IOException;

    public String getSourceAddress(HttpExchange t)
    {
        return t.getRemoteAddress().getAddress().getHostAddress();
    }

    protected void outputResponse(HttpExchange t, Headers h, int theCode, String theResponseText) throws IOException {
        // getBytes uses the platform default charset, and the byte count, not the character count,
        // becomes the response length.
        outputResponse(t, h, theCode, theResponseText.getBytes());
    }

    protected void outputResponse(HttpExchange t, Headers h, int theCode, byte[] theResponse) throws IOException {
        // When a config is present, its ResponseHeaders setting adds headers to every response:
        // entries separated by ';', each a key and value around ':'. Entries that do not give
        // exactly two non-blank parts are ignored, and both parts are trimmed.
        WebServerConfig cfg = WebServer.getInstance().getConfig();
        if (cfg != null)
        {
            if (!Util.isBlank(cfg.ResponseHeaders))
            {
                String[] headers = Util.getColumns(cfg.ResponseHeaders, ';');

                if (headers != null)
                {
                    for (int i = 0; i < headers.length; i++)
                    {
                        String[] pair = Util.getColumns(headers[i], ':');

                        if ((pair != null) && (pair.length == 2))
                        {
                            String headerKey, headerValue;

                            headerKey = pair[0];
                            headerValue = pair[1];

                            if (!Util.isBlank(headerKey) && !Util.isBlank(headerValue))
                            {
                                h.add(headerKey.trim(), headerValue.trim());
                            }
                        }
                    }
                }
            }
        }

        // Sends the exact body length; for an empty body that length is 0, which HttpServer treats
        // as a chunked response of unknown length.
        t.sendResponseHeaders(theCode, theResponse.length);

        // try-with-resources closes the response body, which completes the exchange.
        try (OutputStream os = t.getResponseBody()) {
            os.write(theResponse);
        }
    }

    private String readRequestBody(HttpExchange t)
    {
        String body = null;

        if (t.getRequestBody() != null)
        {
            InputStreamReader isr = null;
            BufferedReader br = null;

            try {
                isr = new InputStreamReader(t.getRequestBody());
                br = new BufferedReader(isr);
                // Lines are joined with no separator, so line breaks are dropped: a body of 'a'
                // newline 'b' becomes 'ab'. Bytes are decoded with the platform default charset.
                body = br.lines().collect(Collectors.joining());
            }
            finally
            {
                // Closing the BufferedReader also closes the reader it wraps; the second close is
                // harmless, and failures from either are ignored.
                if (br != null)
                {
                    try {
                        br.close();
                    } catch (Exception e) {
                        //do nothing
                    }
                }

                if (isr != null)
                {
                    try {
                        isr.close();
                    } catch (Exception e) {
                        //do nothing
                    }
                }
            }
        }

        return body;
    }

    @Override
    public final void handle(HttpExchange t) throws IOException {
        String Address = getSourceAddress(t);

        WebServerConfig cfg = WebServer.getInstance().getConfig();

        //If host rules are configured, access is denied unless the last matching rule allows it
        boolean WhiteListOK = true;
        // A null or empty rule list admits every address. With an ALLOW rule followed by a DENY
        // rule that both match an address, that address ends up rejected.
        if (cfg.Hosts != null)
        {
            if (cfg.Hosts.size() > 0)
            {
                WhiteListOK = false;

                for(WebServerConfigIPAddress addr:cfg.Hosts)
                {
                    if (IPUtilities.checkIPAddress(Address, addr.Address))
                    {
                        if (addr.Access == WebAccessEnum.ALLOW)
                        {
                            WhiteListOK = true;
                        }
                        else if (addr.Access == WebAccessEnum.DENY)
                        {
                            WhiteListOK = false;
                        }
                    }
                }
            }
        }

        if (!WhiteListOK)
        {
            Util_Logger.warning(logger, "Rejected web request from unauthorised host IP " + Address);
        }

        String RequestBody = null;
        if (WhiteListOK)
        {
            // The body is read only for allowed hosts, so a rejected client's upload is never
            // consumed.
            RequestBody = readRequestBody(t);
            processRequest(t, RequestBody);
        }
        else{
            outputResponse(t, t.getResponseHeaders(), 403, "403 (Forbidden)");
        }
    }

}
