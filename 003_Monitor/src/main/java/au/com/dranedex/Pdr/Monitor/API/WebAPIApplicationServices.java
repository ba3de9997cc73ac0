/*
 * Forwards GET and POST requests for one system, application and instance to the collector
 * configured for it, and returns the collector's reply body. Each call resolves the active source
 * and checks that the collector manager has a handler for its monitor id. It then rebuilds the
 * target URL from the trailing part of this request's path plus the query parameters, and sends it
 * with HMAC authentication using the source's API key. When no active source or handler is found,
 * the method returns null.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Collectors.pdrMonitorCollector;
import au.com.dranedex.Pdr.Monitor.Collectors.pdrMonitorCollectorManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebClientAuthHMAC;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebHttpResponse;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

@WebPath(value = "/api/system/${system}/${application}/${instanceId}")
public class WebAPIApplicationServices
{
	/**
	 * Request path read by buildCollectorURL; it must be set before doGet or doPost runs.
	 */
	public String URL;
	public Map<String, String> Params;

	private String buildCollectorURL(String baseURL) throws Exception
	{
		// Split the URL into pieces
		String[] urlParts = URL.split("/");
		StringBuilder fullURL = new StringBuilder();
		fullURL.append(baseURL);
		fullURL.append("/api");
		// For the path /api/system/s/a/i/status/x, the split gives "", api, system, s, a, i,
		// status and x, so starting at index 6 forwards only /status/x after the collector's /api.
		for (int i = 6; i < urlParts.length; i++)
		{
			String part = urlParts[i];
			// Rejecting these keeps each segment a plain path part, so the forwarded URL can
			// neither step out of /api nor start its own query or fragment.
			if (part.equals(".") || part.equals("..") || part.indexOf('?') >= 0 || part.indexOf('#') >= 0)
			{
				throw new Exception("Invalid path segment " + part);
			}
			fullURL.append("/");
			fullURL.append(part);
		}

		if (Params != null)
		{
			String prefix = "?";
			// Every parameter is re-encoded as UTF-8; the first uses "?" and the rest use "&", and
			// a null value is sent as an empty value.
			for (String param : Params.keySet())
			{
				String value = Params.get(param);
				fullURL.append(prefix);
				fullURL.append(URLEncoder.encode(param, "UTF-8"));
				fullURL.append("=");
				fullURL.append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
				prefix = "&";
			}
		}

		return fullURL.toString();
	}

	@WebGET(AuthContext = "system", Action = AuthorisationActionEnum.READ)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String doGet(@WebParam(source = "system", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String system, @WebParam(source = "application", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String application, @WebParam(source = "instanceId", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String instanceId) throws Exception
	{
		String res = null;

		// Load up all of the configured sources for this system, application & instance
		pdrMonitorConfigManager configMgr = pdrMonitorConfigManager.getInstance();
		pdrMonitorCollectorManager collectorMgr = pdrMonitorCollectorManager.getInstance();
		
		pdrMonitorSource source = configMgr.getActiveSource(system, application, instanceId);
		if (source != null)
		{
			pdrMonitorCollector collector = collectorMgr.getHandler(source.pdr_monitor_id);
			if (collector != null)
			{
				String fullURL = buildCollectorURL(source.getBaseURL());

				// Any status other than 200 becomes an exception that carries the collector's body
				// as its message.
				WebHttpResponse resp = configMgr.createWebClient().setAuthProvider(new WebClientAuthHMAC().setAPIKey(source.API_Key)).doGet(fullURL, null);
				if (resp.ReturnCode == HttpURLConnection.HTTP_OK)
				{
					res = resp.Body;
				}
				else
				{
					throw new Exception(resp.Body);
				}
			}
		}
		
		return res;
	}

	/**
	 * Needs WRITE rather than READ; the raw request body is relayed unchanged as text/plain to the
	 * same rebuilt URL.
	 */
	@WebPOST(AuthContext = "system", Action = AuthorisationActionEnum.WRITE)
	@WebContent(WebContent.MediaType.APPLICATION_JSON)
	public String doPost(@WebParam(source = "_body", mandatory = true, validatorParam = WebParamValidationEnum.PASSTHROUGH) String inBody, @WebParam(source = "system", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String system, @WebParam(source = "application", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String application, @WebParam(source = "instanceId", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String instanceId) throws Exception
	{
		String res = null;

		// Load up all of the configured sources for this system, application & instance
		pdrMonitorConfigManager configMgr = pdrMonitorConfigManager.getInstance();
		pdrMonitorCollectorManager collectorMgr = pdrMonitorCollectorManager.getInstance();
		
		pdrMonitorSource source = configMgr.getActiveSource(system, application, instanceId);
		if (source != null)
		{
			pdrMonitorCollector collector = collectorMgr.getHandler(source.pdr_monitor_id);
			if (collector != null)
			{
				String fullURL = buildCollectorURL(source.getBaseURL());

				WebHttpResponse resp = configMgr.createWebClient().setAuthProvider(new WebClientAuthHMAC().setAPIKey(source.API_Key)).doPost(fullURL, null, WebContent.MediaType.TEXT_PLAIN, inBody);
				if (resp.ReturnCode == HttpURLConnection.HTTP_OK)
				{
					res = resp.Body;
				}
				else
				{
					throw new Exception(resp.Body);
				}
			}
		}
		
		return res;
	}

}
