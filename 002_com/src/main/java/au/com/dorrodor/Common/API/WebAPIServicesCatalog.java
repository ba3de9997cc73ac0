/*
 * Serves a public, read-only HTML page at /api/webservices that lists every GET and POST handler
 * method registered with the web server. getServicesCatalog walks the server's handler wrappers,
 * and buildAPIDetail turns each wrapper's methods for one HTTP verb into catalog items. The items
 * are sorted if a sort parameter is given, then rendered after an application name and version
 * table. addHeader and addData write the individual cells into a shared StringBuilder.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebHandlerAPIWrapper;
import au.com.dorrodor.Common.Web.WebHandlerAPIWrapperMethod;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebSecurityAuthenticationEnum;
import au.com.dorrodor.Common.Web.WebServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@WebPath("/api/webservices")
public class WebAPIServicesCatalog {

	/**
	 * Add application summary to HTML
	 * 
	 * @param sb    StringBuilder
	 */
	private void addApplicationSummary(StringBuilder sb) {
		// Start table
		sb.append("<TABLE>");

		// Summary lines
		sb.append("<TR>");
		addData(sb, "Application:");
		addData(sb, ApplicationManager.getInstance().getApplication().getAppName());
		sb.append("</TR>");
		
		sb.append("<TR>");
		addData(sb, "Version:");
		addData(sb, ApplicationManager.getInstance().getApplication().getAppVersion());
		sb.append("</TR>");
		
		// End table
		sb.append("</TABLE>");
	}
	
	private void addHeader(StringBuilder sb, String theText) {
		sb.append("<TH>");
		sb.append(Util.noNull(theText));
		sb.append("</TH>");
	}
	
	private void addData(StringBuilder sb, String theText) {
		sb.append("<TD>");
		sb.append(Util.noNull(theText));
		sb.append("</TD>");
	}
	
	/**
	 * Returns an empty list when the wrapper has no methods for the verb, so callers can addAll
	 * without checking. Otherwise it builds one item per method, copying the path, auth settings,
	 * content type and the handler's class and Java method names.
	 */
	private List<WebAPIServicesCatalogItem> buildAPIDetail(WebHandlerAPIWrapper api, String theMethod) {
		List<WebAPIServicesCatalogItem> items = new ArrayList<WebAPIServicesCatalogItem>();
		List<WebHandlerAPIWrapperMethod> methods = api.getMethods(theMethod);
		if (methods != null) {
			for (WebHandlerAPIWrapperMethod m : methods) {
				WebAPIServicesCatalogItem item = new WebAPIServicesCatalogItem();
				item.Path = m.path;
				item.Method = theMethod;
				if (m.urlPathParamNames != null && m.urlPathParamNames.size() > 0) {
					// Set only when the method has path parameters. The cell then shows the map's
					// values in the collection's bracketed form, for example [id, name]; otherwise
					// Parameters stays null.
					item.Parameters = String.join(",", m.urlPathParamNames.values().toString());
				}
				item.Authentication = m.auth.name();
				item.AuthContext = m.AuthContext;
				item.Action = m.action.name();
				item.ContentType = m.contentType;
				item.AdminAccessOnly = m.AdminAccessOnly;
				item.HandlerClass = m.clazz.getName();
				item.HandlerMethod = m.method.getName();
				items.add(item);
			}
		}
		return items;
	}


	@SuppressWarnings("unchecked")
	@WebGET (
			Action				= AuthorisationActionEnum.READ,
			Authentication		= WebSecurityAuthenticationEnum.PUBLIC
	)
	@WebContent (WebContent.MediaType.TEXT_HTML)
	public String getServicesCatalog(
			@WebParam (source = "sort", mandatory = false, validatorParam = WebParamValidationEnum.STR_COMMA_DELIMITED_LIST)
			String theSortOrder
			)
	throws Exception {

		// Build list of API details
		List<WebAPIServicesCatalogItem> items = new ArrayList<WebAPIServicesCatalogItem>();
		// Each handler contributes its GET rows before its POST rows, and that is the order shown
		// when no sort is requested.
		for (WebHandlerAPIWrapper api : WebServer.getInstance().getHandlers()) {
			items.addAll(buildAPIDetail(api, "GET"));
			items.addAll(buildAPIDetail(api, "POST"));
		}
		
		// Sort list if required
		if (!Util.isBlank(theSortOrder)) {
			// Collections.sort is stable, so items that are equal on every named column keep the
			// handler and verb order built above.
			Collections.sort(
				items, 
				new Comparator<WebAPIServicesCatalogItem>() {
			    @Override
				public int compare(WebAPIServicesCatalogItem ap1, WebAPIServicesCatalogItem ap2) {
					int result = 0;
					// Columns are compared in the order they are listed, and the first non-zero
					// result decides. For sort=Path,Method, two entries with the same path fall
					// through to Method, and GET sorts before POST. Case is ignored, and names
					// other than the four handled leave the result unchanged.
					for (String colName : Util.getColumns(theSortOrder, ',')) {
						if (colName.equalsIgnoreCase("HandlerClass")) {
							result = ap1.HandlerClass.compareTo(ap2.HandlerClass);
						} else if (colName.equalsIgnoreCase("HandlerMethod")) {
							result = ap1.HandlerMethod.compareTo(ap2.HandlerMethod);
						} else if (colName.equalsIgnoreCase("Path")) {
							result = ap1.Path.compareTo(ap2.Path);
						} else if (colName.equalsIgnoreCase("Method")) {
							result = ap1.Method.compareTo(ap2.Method);
						}
						if (result != 0) {
							break;
						}
					}
			        return result;
			    }
			});
		}
		
		// Output report in HTML
		StringBuilder b = new StringBuilder();
		// The page has a title, then the application table, then one catalog row per item in the
		// same column order as the header row.
		b.append("<HTML>");
		b.append("<BODY>");
		b.append("Web Service API summary");
		b.append("<BR/>");
		b.append("<BR/>");
		// Application summary
		addApplicationSummary(b);
		b.append("<BR/>");
		b.append("<TABLE>");
		b.append("<TR>");
		addHeader(b, "Path");
		addHeader(b, "Method");
		addHeader(b, "Parameters");
		addHeader(b, "Authentication");
		addHeader(b, "Auth Context");
		addHeader(b, "Action");
		addHeader(b, "Content Type");
		addHeader(b, "Admin Access only");
		addHeader(b, "Handler Class");
		addHeader(b, "Handler Method");
		b.append("</TR>");
		for (WebAPIServicesCatalogItem item : items) {
			b.append("<TR>");
			addData(b, item.Path);
			addData(b, item.Method);
			addData(b, item.Parameters);
			addData(b, item.Authentication);
			addData(b, item.AuthContext);
			addData(b, item.Action);
			addData(b, item.ContentType);
			addData(b, Boolean.valueOf(item.AdminAccessOnly).toString());
			addData(b, item.HandlerClass);
			addData(b, item.HandlerMethod);
			b.append("</TR>");
		}
		b.append("</TABLE>");
		b.append("</BODY>");
		b.append("</HTML>");	

		// Return value
		return b.toString();
	}
	
}
