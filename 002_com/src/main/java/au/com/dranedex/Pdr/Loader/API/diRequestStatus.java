/*
 * Request date plus diRequestReq entries keyed by group string; map starts empty.
 */
package au.com.dranedex.Pdr.Loader.API;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class diRequestStatus
{
    public Date RequestDate;
    public Map<String, diRequestReq> RequestGroups = new HashMap<String, diRequestReq>();
}
