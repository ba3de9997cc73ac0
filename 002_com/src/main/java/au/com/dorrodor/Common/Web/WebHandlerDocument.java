/*
 * Serves static files below the configured WWW_Root for requests that passed the host check in
 * WebHandlerBase. The request path is appended to the root and canonicalised, then checked to lie
 * inside the root before anything is read. The root URL redirects to WWW_Index, and a missing file
 * gives 404. File bytes come from WebServerCache, with a Content-Type chosen by extension.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebHandlerDocument extends WebHandlerBase{

    private static Logger logger = LoggerFactory.getLogger(WebHandlerDocument.class);

    @Override
    public void processRequest(HttpExchange t, String RequestBody) throws IOException {
        WebServerConfig cfg = WebServer.getInstance().getConfig();
        String BaseDirectory = cfg.WWW_Root;

        //We set some safety on the incoming path (try to avoid directory traversal attacks)
        URI requestedUri = t.getRequestURI();
        // getCanonicalFile resolves '..' segments and symbolic links, so a path like '/../etc/x'
        // ends up outside the root and is caught below. The file is built even when the root is
        // blank, but that case is answered before the file is used.
        File file = (new File(BaseDirectory + requestedUri.getPath())).getCanonicalFile();
        Headers h = t.getResponseHeaders();

        if (Util.isBlank(BaseDirectory))
        {
            //If the base directory is not defined, no documents are served
            outputResponse(t, h, 403, "403 (Forbidden)");
        }
        else if (!isInsideBaseDirectory(file.getPath(), BaseDirectory))
        {
            outputResponse(t, h, 403, "403 (Forbidden)");

            Util_Logger.errorNoRaise(logger, "Detected suspected directory traversal attack, requested directory is " +  file.getPath() + " from " + t.getRemoteAddress().getHostString());
        }
        else
        {
            // The root URL maps to the base directory itself, which passes the containment check
            // but is not a file, so it must be handled before the isFile test.
            if (Util.isBlank(requestedUri.getPath()) || Util.noNull(requestedUri.getPath()).equalsIgnoreCase("/"))
            {
                if (!Util.isBlank(cfg.WWW_Index))
                {
                    //The request is for the root of the server, redirect to the index file
                    h.add("Location", ((t instanceof HttpsExchange) ? "https" : "http") + "://" + t.getRequestHeaders().getFirst("Host") + cfg.WWW_Index);
                    outputResponse(t, h, 301, "301 (Redirect)");
                }
                else
                {
                    outputResponse(t, h, 404, "404 (Not Found)");
                }
            }
            else if (!file.isFile()) {
                //Check to see if the file does not exist
                outputResponse(t, h,404, "404 (Not Found)");
            } else {
                //Detect the file type by the extension
                String filename = file.getName().toLowerCase();

                // Matching is on the lower-cased name, so '.HTML' also counts; other extensions
                // are sent with no Content-Type header.
                if (filename.endsWith(".html"))
                {
                    h.add("Content-Type", "text/html");
                }
                else if (filename.endsWith(".css"))
                {
                    h.add("Content-Type", "text/css");
                }
                else if (filename.endsWith(".js"))
                {
                    h.add("Content-Type", "application/javascript");
                }
                else if (filename.endsWith(".svg"))
                {
                    h.add("Content-Type", "image/svg+xml");
                }

                byte[] content;
                int Code = 200;

                try {
                    content = WebServerCache.getInstance().getContent(file);
                } catch (Exception e) {
                    Util_Logger.errorNoRaise(logger, "Error reading content from server: " + e.getMessage(), e);
                    content = "Error reading content from server".getBytes();
                    // Read failures are answered with 503 and a fixed message instead of the
                    // exception text.
                    Code = 503;
                }

                outputResponse(t, h, Code, content);
            }
        }
    }

    //The path must be the base directory itself or lie below it, not merely share its prefix
    private boolean isInsideBaseDirectory(String thePath, String theBaseDirectory)
    {
        // The test compares text against WWW_Root as configured, so it only passes when that
        // setting is written in the same canonical form that getCanonicalFile produces.
        if (!thePath.startsWith(theBaseDirectory))
        {
            return false;
        }
        // With root '/srv/www', '/srv/www/a.html' passes because the next character is a
        // separator, while '/srv/www2/a.html' shares the prefix but fails.
        return thePath.length() == theBaseDirectory.length()
                || theBaseDirectory.endsWith(File.separator)
                || thePath.charAt(theBaseDirectory.length()) == File.separatorChar;
    }
}
