package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides functionality for making web calls that is common across all other web applications so there is no repetitious implementation code
 */
public class WebHelper
{
	/**
	 * Class Logger object.
	 */
	private static Logger logger = LoggerFactory.getLogger(WebHelper.class);

	// default the connection and read timeouts to 10 seconds
	private static final int TIMEOUT_CONNECTION_SECONDS = 10;

	/**
	 * Both timeouts are in seconds and are multiplied by 1000 before use, so 10 becomes 10000 ms.
	 */
	private static final int TIMEOUT_READ_SECONDS = 10;

	/**
	 * Convert an HTTP query parameter string to a map of name value pairs.
	 *
	 * @param query Query string
	 * @return Map of (String)name (String)value pairs
	 * @throws UnsupportedEncodingException Unable to decode HTTP query in UTF-8
	 */
	public static Map<String, String> queryStringToMap(String query) throws UnsupportedEncodingException
	{
		// create the container
		Map<String, String> map = new HashMap<>();

		// A null or blank query gives an empty map, never null.
		if (!Util.isBlank(query))
		{
			// split the query into params
			String[] params = query.split("&");

			for (String param : params)
			{
				// split into a name=value pair and decode each part
				String[] pair = param.split("=");

				if (pair.length > 1)
				{
					// URLDecoder turns '+' into a space and %XX sequences into UTF-8 characters,
					// so "a+b%21" becomes "a b!".
					map.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
				}
				else
				{
					// no value specified, set to empty string
					map.put(URLDecoder.decode(pair[0], "UTF-8"), "");
				}
			}
		}

		return map;
	}

	/**
	 * Create an HMAC-SHA256 signature using the key
	 *
	 * @param theAPIKey       Key used to hash URL
	 * @param theURL          URL of request
	 * @param theBody         JSON body of request
	 * @param theCreationTime Creation time in milliseconds
	 * @return Base64 encoded signature
	 * @throws Exception Exception creating secret key
	 */
	public static String signRequest(String theAPIKey, URL theURL, String theBody, long theCreationTime) throws Exception
	{
		// Stays null when the key is blank, so callers must handle a null signature.
		String ret = null;

		if (!Util.isBlank(theAPIKey) )
		{
			//create secret key based on the API key to generate the signature
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(theAPIKey.getBytes(), "HmacSHA256"));

			//form the message that will be signed
			StringBuilder messageBuffer = new StringBuilder();
			// Signed message is URL~creationTime, or URL~creationTime~body when the body is not
			// blank. With a blank body, the second separator is left out too. The verifying side
			// must build exactly the same string.
			messageBuffer.append(theURL.toString());
			messageBuffer.append("~");
			messageBuffer.append(theCreationTime);
			if (!Util.isBlank(theBody))
			{
				messageBuffer.append("~");
				messageBuffer.append(theBody);
			}

			//generate the signature from the message
			byte[] byteArrRtn = mac.doFinal(messageBuffer.toString().getBytes(StandardCharsets.UTF_8));

			//Base 64 encode to convert to a string
			ret = Base64.getEncoder().encodeToString(byteArrRtn);
		}

		return ret;
	}

	/**
	 * Get an open and pre-configure connection to an HTTP resource Note: the caller is responsible for reading the response and closing the connection.
	 *
	 * @param theURL           URL of final target
	 * @param theRequestMethod The connection method (i.e. GET)
	 * @return HttpURLConnection Open & configured called to the specified HTTP resource
	 * @throws ApplicationException
	 */
	public static HttpURLConnection getHttpURLConnection(URL theURL, String theRequestMethod) throws ApplicationException
	{
		// Uses the 10 second connect and read defaults and applies no caller config.
		return getHttpURLConnection(theURL, theRequestMethod, TIMEOUT_CONNECTION_SECONDS, TIMEOUT_READ_SECONDS, null);
	}

	/**
	 * Get an open and pre-configure connection to an HTTP resource Note: the caller is responsible for reading the response and closing the connection.
	 *
	 * @param theURL           URL of final target
	 * @param theRequestMethod The connection method (i.e. GET)
	 * @param theWebRequestConfig The configuration to apply to the web request
	 * @return HttpURLConnection Open & configured called to the specified HTTP resource
	 * @throws ApplicationException
	 */
	public static HttpURLConnection getHttpURLConnection(URL theURL, String theRequestMethod, WebRequestConfig theWebRequestConfig)
			throws ApplicationException
	{
		return getHttpURLConnection(theURL, theRequestMethod, TIMEOUT_CONNECTION_SECONDS, TIMEOUT_READ_SECONDS, theWebRequestConfig);
	}

	/**
	 * Get an open and pre-configure connection to an HTTP resource Note: the caller is responsible for reading the response and closing the connection.
	 *
	 * @param theURL                    URL of final target
	 * @param theRequestMethod          The connection method (i.e. GET)
	 * @param theTimeoutConnectionSecs  Connection timeout (in seconds)
	 * @param theTimeoutReadSecs        Read timeout (in seconds)
     * @param theWebRequestConfig       The configuration to apply to the web request
	 * @return HttpURLConnection Open & configured called to the specified HTTP resource
	 * @throws ApplicationException
	 */
    public static HttpURLConnection getHttpURLConnection(URL theURL, String theRequestMethod, int theTimeoutConnectionSecs, int theTimeoutReadSecs
			, WebRequestConfig theWebRequestConfig) throws ApplicationException
	{
		HttpURLConnection urlConnection = null;

		try
		{
			// NO_PROXY makes the connection go direct, ignoring any system proxy settings.
			urlConnection = (HttpURLConnection) theURL.openConnection(Proxy.NO_PROXY);

			// configure the connection with some sensible defaults
			urlConnection.setRequestMethod(theRequestMethod);
			urlConnection.setAllowUserInteraction(false);
			// Only POST gets an output stream. For other methods getOutputStream throws, so no
			// request body can be written.
			urlConnection.setDoInput(true); // we're always after a response

			// only use output on POST requests
			urlConnection.setDoOutput(theRequestMethod.equalsIgnoreCase("POST"));

			// timeouts in milliseconds
			urlConnection.setConnectTimeout(theTimeoutConnectionSecs * 1000);
			// Zero means no timeout for HttpURLConnection.
			urlConnection.setReadTimeout(theTimeoutReadSecs * 1000);

			// don't use caching
			urlConnection.setUseCaches(false);

			// apply caller specific config ?
			if (theWebRequestConfig != null)
			{
				// Runs after the defaults so it can override them, and before connect(), after
				// which request settings can no longer be changed.
				theWebRequestConfig.configure(urlConnection);
			}

			Util_Logger.debug(logger,"HTTP request to: " + theURL.toString());

			// finally fire up a connection
			urlConnection.connect();
		}
		catch (Exception e)
		{
			// attempt to cleanup the connection
			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}

			// Failures are logged and reported as a null return rather than thrown, so callers
			// must check for null.
			urlConnection = null;
			Util_Logger.error(logger,"Error connecting to HTTP URL " + theURL.toString() + ": " + e.getMessage(), e);
		}

		return (urlConnection);
	}

	/**
	 * Read an HTTP response
	 *
	 * @param theURLConnection HTTP connection (should be open)
	 * @return WebHttpResponse Object representing the response
	 * @throws IOException
	 */
	@SuppressFBWarnings(value = "DM_STRING_CTOR",justification = "Avoid holding object references")
	public static WebHttpResponse readResponse(HttpURLConnection theURLConnection) throws IOException
	{
		WebHttpResponse response = new WebHttpResponse();

		// getResponseCode sends the request if it has not been sent yet.
		response.ReturnCode = theURLConnection.getResponseCode();
		if (!Util.isBlank(theURLConnection.getContentType()))
		{
			// Copies the header value into a new String.
			response.ContentType = new String(theURLConnection.getContentType()); //avoid retaining large buffered objects
		}

		// do we have a success or failure code ?
		if (theURLConnection.getResponseCode() == 200)
		{
			// process response, closing streams
			// handles possibly lazy inputs
			try (BufferedReader in = new BufferedReader(new InputStreamReader(theURLConnection.getInputStream())))
			{
				// Lines are joined with "\n", so "\r\n" endings become "\n" and any trailing line
				// break is dropped.
				response.Body = in.lines().collect(Collectors.joining("\n"));
			}
		}
		else
		{
			// get the error message, closing stream (there may be no error stream at all)
			InputStream errorStream = theURLConnection.getErrorStream();
			// getErrorStream is null when the server sent no error body.
			if (errorStream != null)
			{
				try (BufferedReader in = new BufferedReader(new InputStreamReader(errorStream)))
				{
					response.Body = in.lines().collect(Collectors.joining("\n"));
				}
			}

			// set the body as the message, if it exists
			if (Util.isBlank(response.Body))
			{
				// Falls back to the status text, such as "Not Found", which may itself be null.
				response.Body = theURLConnection.getResponseMessage();
			}
		}

		// Logs the whole body at trace level.
		Util_Logger.trace(logger,"HTTP response body: " + response.Body);

		return (response);
	}

	/**
	 * Encode string to escape special characters and append safely to URLs
	 *
	 * @param theURL URL to encode
	 * @return Encoded URL
	 * @throws Exception
	 */
	public static String encode(String theURL) throws Exception
	{
		// Form encoding: "a b/c" becomes "a+b%2Fc", so '/' is escaped too.
		return URLEncoder.encode(theURL, StandardCharsets.UTF_8.toString());
	}
}
