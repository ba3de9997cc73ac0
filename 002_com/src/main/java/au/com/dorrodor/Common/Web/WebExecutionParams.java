/*
 * Public holder pairing a match flag with a parameter map that starts empty.
 */
package au.com.dorrodor.Common.Web;

import java.util.HashMap;
import java.util.Map;

public class WebExecutionParams {

    public boolean Matches;
    public Map<String, String> Params = new HashMap<>();
    
}
