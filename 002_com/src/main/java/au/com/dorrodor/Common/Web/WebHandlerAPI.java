/*
 * Serves each API request in a fixed order: it filters the HTTP method, picks the handler method,
 * authenticates and authorises the caller, builds the arguments, creates a new handler instance,
 * invokes the method and writes the response. The split path parts and the merged parameter map
 * are shared by matching, authorisation and argument binding. Each failure becomes a response: 405
 * for methods other than GET and POST, 404 when no method matches, 401 or 403 for authentication,
 * 400 for parameter errors and 500 for anything else.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the /api context: finds the registered handler method that best matches the request,
 * checks the authentication its annotation asks for, converts the parameters, invokes the method
 * and writes its result.
 *
 * A request is authenticated by an HMAC signature of its URL, timestamp and body made with the
 * web server key ("AUTHORIZATION: HMAC signature" and "X-TIMESTAMP: epoch milliseconds", see
 * WebClientAuthHMAC), or, when an authentication manager is configured, by a session key in the
 * AUTHORIZATION header (optionally prefixed "Bearer ").
 */
public class WebHandlerAPI extends WebHandlerBase {

    private static Logger logger = LoggerFactory.getLogger(WebHandlerAPI.class);

    /**
     * Name of the request parameter that holds the request body
     */
    public static final String PARAM_BODY = "_body";

    private static final String AUTH_HMAC = "HMAC ";
    private static final String AUTH_BEARER = "Bearer ";

    @Override
    public void processRequest(HttpExchange t, String RequestBody) throws IOException {
        Headers h = t.getResponseHeaders();
        URI aURI = t.getRequestURI();
        // The leading slash gives an empty first element, so "/api/jobs/5" splits into ["", "api",
        // "jobs", "5"]; String.split drops trailing empty parts, so "/api/jobs/" gives ["", "api",
        // "jobs"].
        String[] aURIParts = Util.noNull(aURI.getPath()).split("/");

        try {
            if (!t.getRequestMethod().equalsIgnoreCase(WebServer.GET) && !t.getRequestMethod().equalsIgnoreCase(WebServer.POST)) {
                outputResponse(t, h, 405, "405 (Method Not Allowed)");
                return;
            }

            Map<String, String> aRequestParams = WebHelper.queryStringToMap(aURI.getRawQuery());
            // A blank body is not added; a non-blank one replaces any query parameter named _body,
            // so it can be matched and bound like any other parameter.
            if (!Util.isBlank(RequestBody)) {
                aRequestParams.put(PARAM_BODY, RequestBody);
            }

            // Find the best matching method: the most matching fixed path parts, then the longest path
            WebHandlerAPIWrapper aWrapper = null;
            WebHandlerAPIWrapperMethod aMethod = null;
            // Starting at -1 means the first matching method is taken even when none of its fixed
            // parts match. On a tie in count, the method with more path parts wins; if both are
            // equal, the first one found is kept, so the order of the handlers decides.
            int aBestCount = -1;
            for (WebHandlerAPIWrapper aHandler : WebServer.getInstance().getHandlers()) {
                for (WebHandlerAPIWrapperMethod m : aHandler.getMethods(t.getRequestMethod())) {
                    if (m.matches(aURIParts, aRequestParams).Matches) {
                        int aCount = m.getNonParameterURICountMatch(aURIParts);
                        if (aCount > aBestCount || (aCount == aBestCount && m.URIParts.length > aMethod.URIParts.length)) {
                            aBestCount = aCount;
                            aMethod = m;
                            aWrapper = aHandler;
                        }
                    }
                }
            }

            // Only methods registered for this request's HTTP method were considered, so a path
            // that exists only for POST gives 404 to a GET.
            if (aMethod == null) {
                outputResponse(t, h, 404, "404 (Not Found)");
                return;
            }

            Util_Logger.debug(logger, "Request " + t.getRequestMethod() + " " + aURI + " matched " + aMethod.clazz.getName() + "." + aMethod.method.getName());

            // Authentication
            String aAuthorization = Util.noNull(t.getRequestHeaders().getFirst(WebServer.HTTP_HEADER_AUTHORIZATION)).trim();
            // Any AUTHORIZATION value that does not start with "HMAC " becomes the session key:
            // "Bearer abc" gives "abc" and "abc" gives "abc". It is worked out even for PUBLIC
            // methods, because it is injected into the handler below.
            String aSessionKey = null;
            if (!aAuthorization.startsWith(AUTH_HMAC) && !Util.isBlank(aAuthorization)) {
                aSessionKey = aAuthorization.startsWith(AUTH_BEARER) ? aAuthorization.substring(AUTH_BEARER.length()).trim() : aAuthorization;
            }

            WebServerConfig cfg = WebServer.getInstance().getConfig();
            // PUBLIC methods, and every method when EnableAuthentication is false, skip the
            // signature, session and role checks.
            if (aMethod.auth != WebSecurityAuthenticationEnum.PUBLIC && cfg.EnableAuthentication) {
                AuthenticationManager am = AuthenticationManager.getInstance();

                // A signed request is checked only against its signature; the role check below is
                // reached only on the session path.
                if (aAuthorization.startsWith(AUTH_HMAC)) {
                    if (!checkSignature(t, aAuthorization.substring(AUTH_HMAC.length()).trim(), RequestBody, cfg)) {
                        outputResponse(t, h, 401, "401 (Unauthorized)");
                        return;
                    }
                } else if (am.isEnabled()) {
                    boolean aIsValid = false;
                    // An exception from validateToken is logged and treated as an invalid token,
                    // so the caller gets 401 rather than 500.
                    try {
                        aIsValid = !Util.isBlank(aSessionKey) && am.validateToken(aSessionKey);
                    } catch (Exception e) {
                        Util_Logger.warning(logger, "Rejected web request " + aURI.getPath() + " from " + getSourceAddress(t) + ": " + e.getMessage());
                    }
                    if (!aIsValid) {
                        outputResponse(t, h, 401, "401 (Unauthorized)");
                        return;
                    }

                    // The context is a path parameter, or else a request parameter, of the name in AuthContext
                    String aContext = aMethod.getAuthContextURLParameter(aURIParts);
                    if (aContext == null && !Util.isBlank(aMethod.AuthContext)) {
                        aContext = aRequestParams.get(aMethod.AuthContext);
                    }
                    // A READ that is neither admin only nor names a context needs a valid session only
                    boolean aNeedsRole = aMethod.AdminAccessOnly || !Util.isBlank(aMethod.AuthContext) || aMethod.action != AuthorisationActionEnum.READ;
                    // A session that is valid but lacks the role gets 403, whereas a missing or
                    // invalid session got 401.
                    if (aNeedsRole && !am.checkAuthorisation(aSessionKey, aMethod.path, aMethod.AdminAccessOnly, aContext, aMethod.action)) {
                        outputResponse(t, h, 403, "403 (Forbidden)");
                        return;
                    }
                } else if (!Util.isBlank(cfg.API_KEY)) {
                    Util_Logger.warning(logger, "Rejected unsigned web request " + aURI.getPath() + " from " + getSourceAddress(t));
                    outputResponse(t, h, 401, "401 (Unauthorized)");
                    return;
                }
            }

            // Parameters: path parameters, overridden by the query parameters and the body, except the context named in the path
            Map<String, String> aParams = new HashMap<>();
            // Path parameters go in first and request parameters overwrite them. For a path
            // /jobs/${id} called with ?id=9, the handler sees id=9. The context named in the path
            // is put back afterwards, so the value that was authorised is the one the handler
            // gets.
            for (Map.Entry<String, Integer> aPathParam : aMethod.urlPathParamNames.entrySet()) {
                aParams.put(aPathParam.getKey(), aURIParts[aPathParam.getValue()]);
            }
            aParams.putAll(aRequestParams);
            String aPathContext = aMethod.getAuthContextURLParameter(aURIParts);
            if (aPathContext != null && !Util.isBlank(aMethod.AuthContext)) {
                aParams.put(aMethod.AuthContext, aPathContext);
            }

            Object[] aArgs = new Object[aMethod.methodParams.size()];
            for (int i = 0; i < aArgs.length; i++) {
                WebParamValidationConfig vc = aMethod.methodParams.get(i);
                String aValue = aParams.get(vc.getSource());
                // The default is used when the value is blank, not only when it is absent, so
                // "?n=" also takes the default.
                if (Util.isBlank(aValue) && !Util.isBlank(vc.getDefaultValue())) {
                    aValue = vc.getDefaultValue();
                }
                // A WebParamException from the conversion goes to the catch below and gives 400
                // with its message.
                aArgs[i] = WebParameterHelper.validateParam(aValue, vc);
            }

            // Create the handler and inject the request details
            Object aInstance = aWrapper.Handler.getDeclaredConstructor().newInstance();
            // A new instance is made for each request, so these fields hold only this request's
            // details; setField skips any field the wrapper found missing.
            setField(aWrapper.fieldURL, aInstance, aURI.getPath());
            setField(aWrapper.fieldParams, aInstance, aParams);
            setField(aWrapper.fieldUUID, aInstance, t.getRequestHeaders().getFirst(WebServer.HTTP_HEADER_UUID));
            setField(aWrapper.fieldSessionKey, aInstance, aSessionKey);

            // Exceptions thrown by the handler method arrive wrapped in InvocationTargetException.
            Object aResult = aMethod.method.invoke(aInstance, aArgs);

            // TEXT_PLAIN gives text/plain
            h.add("Content-Type", aMethod.contentType == null ? "text/plain" : aMethod.contentType.replace('_', '/').toLowerCase());
            // A null result gives an empty body; the text is sent as UTF-8 bytes.
            outputResponse(t, h, 200, (aResult == null ? "" : aResult.toString()).getBytes(StandardCharsets.UTF_8));
        } catch (InvocationTargetException e) {
            // The cause is unwrapped only when it is an Exception; an Error cause leaves the
            // wrapper itself to be reported.
            Exception aCause = (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
            // A validation error raised inside the handler gets the same 400 answer as one raised
            // while binding, and it is not logged.
            if (aCause instanceof WebParamException) {
                outputResponse(t, h, 400, aCause.getMessage());
            } else {
                Util_Logger.errorNoRaise(logger, "Error processing web request " + aURI + ": " + aCause.getMessage(), aCause);
                outputResponse(t, h, 500, "500 (Internal Server Error): " + aCause.getMessage());
            }
        } catch (WebParamException e) {
            Util_Logger.warning(logger, "Rejected web request " + aURI + ": " + e.getMessage());
            outputResponse(t, h, 400, e.getMessage());
        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, "Error processing web request " + aURI + ": " + e.getMessage(), e);
            outputResponse(t, h, 500, "500 (Internal Server Error): " + e.getMessage());
        }
    }

    /**
     * Checks the HMAC signature of a request, which must be signed with the web server key within
     * the time drift tolerance
     */
    private boolean checkSignature(HttpExchange t, String theSignature, String theBody, WebServerConfig cfg) throws Exception {
        long aTimestamp;
        try {
            // A missing header becomes "" through noNull, which fails to parse, so an absent
            // timestamp is rejected here like a malformed one.
            aTimestamp = Long.parseLong(Util.noNull(t.getRequestHeaders().getFirst(WebServer.HTTP_HEADER_TIMESTAMP)).trim());
        } catch (NumberFormatException e) {
            Util_Logger.warning(logger, "Rejected web request " + t.getRequestURI().getPath() + " from " + getSourceAddress(t) + ", missing or invalid timestamp");
            return false;
        }

        // The window applies both ways: with a tolerance of 300 seconds, a timestamp more than
        // 300000 ms in the past or in the future is refused. Multiplying by 1000L keeps the
        // product in long arithmetic.
        if (Math.abs(System.currentTimeMillis() - aTimestamp) > cfg.TimeDriftToleranceSeconds * 1000L) {
            Util_Logger.warning(logger, "Rejected web request " + t.getRequestURI().getPath() + " from " + getSourceAddress(t) + ", timestamp is outside the time drift tolerance of " + cfg.TimeDriftToleranceSeconds + " seconds");
            return false;
        }

        // The client signs the URL it called
        URL aURL = new URL(((t instanceof HttpsExchange) ? "https" : "http") + "://" + t.getRequestHeaders().getFirst("Host") + t.getRequestURI());
        // The URL is rebuilt from the scheme, the Host header and the request URI with its query,
        // so it must match, character for character, the URL the client signed.
        String aExpected = WebHelper.signRequest(cfg.API_KEY, aURL, theBody, aTimestamp);

        // MessageDigest.isEqual takes a time that does not depend on where the bytes first differ;
        // a null expected signature always fails.
        boolean aReturn = aExpected != null && MessageDigest.isEqual(aExpected.getBytes(StandardCharsets.UTF_8), theSignature.getBytes(StandardCharsets.UTF_8));
        if (!aReturn) {
            Util_Logger.warning(logger, "Rejected web request " + t.getRequestURI().getPath() + " from " + getSourceAddress(t) + ", invalid signature");
        }
        return aReturn;
    }

    private void setField(Field theField, Object theInstance, Object theValue) throws IllegalAccessException {
        if (theField != null) {
            // setAccessible lets private handler fields be injected.
            theField.setAccessible(true);
            theField.set(theInstance, theValue);
        }
    }
}
