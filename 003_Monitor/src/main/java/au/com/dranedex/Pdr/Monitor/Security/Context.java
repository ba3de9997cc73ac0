package au.com.dranedex.Pdr.Monitor.Security;

import java.util.ArrayList;
import java.util.List;

/**
 * Information about a session, its permissions and other such things.
 */
class Context {

    public String Username;                 // The user for whom the context applies
    /**
     * Copied from the caller so the returned JSON can be tied back to its session.
     */
    public String SessionKey;               // The key by which THIS context is identified
    public boolean IsAdministrator = false; // true if the administrator role is assigned.
    /**
     * Filled only with systems the user holds a view or configure grant on, each system appearing
     * at most once.
     */
    public List<SystemsContext> Systems = new ArrayList<SystemsContext>();

}
