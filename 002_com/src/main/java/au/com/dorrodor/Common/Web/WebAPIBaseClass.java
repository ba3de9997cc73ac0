/*
 * Holds a web request's parameters, URL, UUID and session key, which reflection fills in, and
 * gives subclasses typed parameter lookup, a rebuilt query string and the list of parameter names.
 */
package au.com.dorrodor.Common.Web;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressFBWarnings(value = "UWF_UNWRITTEN_FIELD",
        justification = "Class properties are written by java reflection")
public abstract class WebAPIBaseClass
{

    private Map<String, String> Params;
    private String URL;
    private String UUID;
    private String SessionKey;

    public <T extends Object> T getParam(WebParamValidationConfig vc, Class<T> theType) throws WebParamException
    {
        // Conversion and checking are left to WebParameterHelper, given this request's parameter
        // map.
        return WebParameterHelper.getParam(this.Params, vc, theType);
    }

    public String getURL() { return this.URL; }
    public String getUUID() { return this.UUID; }
    public String getSessionKey() { return this.SessionKey; }

    /**
     * For a=1 and b=2 this gives ?a=1&b=2, in the map's iteration order, with values appended as
     * stored.
     */
    public String getURLParameters()
    {
        StringBuilder sb = new StringBuilder();
        String delim = "?";

        for (Map.Entry<String, String> entry: Params.entrySet()) {
            sb.append(delim);
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue());
            delim = "&";
        }

        return sb.toString();
    }

    public List<String> getParameterList()
    {
        // A null map yields an empty list.
        if(this.Params != null) {
            return new ArrayList<>(Params.keySet());
        } else {
            return new ArrayList<>();
        }
    }
}
