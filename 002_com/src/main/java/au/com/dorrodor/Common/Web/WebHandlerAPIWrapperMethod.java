package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//information about an individual annotated method
@SuppressFBWarnings(value = "PA_PUBLIC_PRIMITIVE_ATTRIBUTE", justification = "Utility class consumed by trusted code, encapsulation of properties is not really required")
public class WebHandlerAPIWrapperMethod {
    private static Logger logger = LoggerFactory.getLogger(WebHandlerAPIWrapperMethod.class);
    /**
     * These public fields are filled in directly by WebHandlerAPIWrapper while it scans the
     * handler class.
     */
    public String path;
    public String[] URIParts;
    public Method method;
    public Class clazz;
    public WebSecurityAuthenticationEnum auth;
    public AuthorisationActionEnum action;
    public String AuthContext, contentType;
	public boolean AdminAccessOnly;
    public Map<String, Integer> urlPathParamNames = new HashMap<>();
    public List<WebParamValidationConfig> methodParams = new ArrayList<>();

    /**
     * Resets the parameter positions each time the path is set, so a path set a second time leaves
     * no stale entries.
     */
    public void setPath(String thePath)
    {
        path = thePath;
        // A leading "/" yields an empty first part, so "/a/${id}" becomes ["", "a", "${id}"] and
        // id is at position 2; incoming URIs must be split the same way for positions to line up.
        URIParts = path.split("/");
        urlPathParamNames.clear();
        int position = 0;
        for (String URIPart:URIParts)
        {
            if (isParameter(URIPart))
            {
                Util_Logger.debug(logger, "Adding URL parameter [" + getParameterName(URIPart) + "] at position [" + position + "] in URL");
                urlPathParamNames.put(getParameterName(URIPart), position);
            }
            position++;
        }
    }

    private boolean isParameter(String theComponent)
    {
        return (theComponent.startsWith("${") && theComponent.endsWith("}"));
    }

    private String getParameterName(String theParam)
    {
        // Strips "${" and "}", e.g. "${id}" gives "id".
        return theParam.substring(2, theParam.length() - 1);
    }

    /**
     * get the number of URI components matching for the wrapper method in the URI.
     * It is used to find the best matching WebHandlerAPIWrapperMethod for a given
     * API request URL.
     * @param theMethodUri the URI to match
     * @return the number of non-variables components matching
     */
    protected int getNonParameterURICountMatch(String[] theMethodUri)
    {
        int count = 0;
        for (int i=0; i<URIParts.length; i++)
        {
            // Method URI part is not a parameter
            if (!isParameter(URIParts[i]) 
                // the incoming URI has this position
                && i < theMethodUri.length         
                // the value match
                && URIParts[i].equalsIgnoreCase(theMethodUri[i]))
            {
                count++;
            }
        }
        return count;
    }

    protected String getPath(){
        return path;
    }

     //returns a WebExecutionParams instance for a GivenURI the WebExecutionParams is never null, you must check the matches attribute however
     public WebExecutionParams matches(String[] theURIParts, Map<String, String> theRequestParams)
    {
        WebExecutionParams wep = new WebExecutionParams();

        wep.Matches = false;

        //We check the length here, it's possible and valid to have a parameterless call in which case the number of path parts in the incoming call must be >= the path parts in the method
        if (theURIParts.length >= URIParts.length)
        {
            boolean URLMatchStatus = true;
            for (int i = 0; i < URIParts.length; i++)
            {
                if (!isParameter(URIParts[i]))
                {
                    if (!theURIParts[i].equalsIgnoreCase(URIParts[i]))
                    {
                        URLMatchStatus = false;
                    }
                }
            }

            Util_Logger.debug(logger, "URL match status is [" + URLMatchStatus + "]");

            boolean MethodParamStatus = false;

            if (methodParams == null)
            {
                MethodParamStatus = true;
            }
            else if (methodParams.size() == 0)
            {
                MethodParamStatus = true;
            }
            else
            {
                MethodParamStatus = true; //If we encounter any mandatory parameter that is not there, we'll set this to false in the loop
               
                for(WebParamValidationConfig paramConfig: methodParams)
                {
                    boolean IsParamPresent = false;

                    // Request parameters take priority over a URL path parameter with the same
                    // source name.
                    if (theRequestParams.containsKey(paramConfig.getSource()))
                    {                    
                        IsParamPresent = true;
                        wep.Params.put(paramConfig.getSource(),theRequestParams.get(paramConfig.getSource()));
                    } 
                    else 
                    {
                        if (urlPathParamNames.containsKey(paramConfig.getSource())){
                            IsParamPresent = true;
                            int parampos = urlPathParamNames.get(paramConfig.getSource());
                            // Safe to index because the length check above guarantees theURIParts
                            // covers every route position.
                            wep.Params.put(paramConfig.getSource(), theURIParts[parampos]);
                        }

                    }
                    Util_Logger.debug(logger, (paramConfig.isMandatory() ? "Mandatory" : "Optional") + " method parameter [" + paramConfig.getName() + "] with source [" + paramConfig.getSource() + "] found status is " + IsParamPresent);

                    // A missing optional parameter does not block the match; it is simply left out
                    // of Params.
                    if ((paramConfig.isMandatory()) && (!IsParamPresent))
                    {
                        MethodParamStatus = false;
                    }
               }
            }

            Util_Logger.debug(logger, "Method parameter match status is [" + MethodParamStatus + "]");
            wep.Matches = (URLMatchStatus && MethodParamStatus);
        }
        return wep;
    }

    /**
     * Returns null when no AuthContext is set or it does not name a path parameter; the array must
     * come from a URI that already matched this route.
     */
    public String getAuthContextURLParameter(String[] theURIParts)
    {
        String AuthContextParamValue = null;

        if ((!Util.isBlank(AuthContext)) && (urlPathParamNames.containsKey(AuthContext)))
        {
            AuthContextParamValue = theURIParts[urlPathParamNames.get(AuthContext)];
        }

        return AuthContextParamValue;
    }
}
