/*
 * A plain row holding one handler method's details, with one field per services catalog column.
 */
package au.com.dorrodor.Common.API;

public class WebAPIServicesCatalogItem {

	public String Path;
	public String Method;
	public String Parameters;
	public String Authentication;
	public String AuthContext;
	public String Action;
	public String ContentType;
	public boolean AdminAccessOnly;
	public String HandlerClass;
	public String HandlerMethod;
	
}
