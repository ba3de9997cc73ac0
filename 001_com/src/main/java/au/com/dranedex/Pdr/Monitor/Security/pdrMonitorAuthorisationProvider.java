/*
 * Answers authorisation questions from the systems, grants and sources held by the
 * pdrMonitorConfigManager singleton. resolveRole maps a system id and an action to the role ids
 * allowed to perform it. resolveRolesToContext turns a user's roles into a JSON summary of the
 * systems they may view or configure and whether each has batcher or loader sources. Neither
 * method keeps state between calls; each reads the current configuration.
 */
package au.com.dranedex.Pdr.Monitor.Security;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Authentication.AuthorisationProviderInt;
import au.com.dorrodor.Common.Authentication.IdentityRole;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSystem;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSystemGrants;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class pdrMonitorAuthorisationProvider implements AuthorisationProviderInt  {

	/**
	 * Serialised as a whole by resolveRolesToContext; SessionKey and Username are echoed from the
	 * caller unchanged.
	 */
	@SuppressFBWarnings(value={"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD","SIC_INNER_SHOULD_BE_STATIC"})
	private class Context {
		public String SessionKey;
		public String Username;
		public boolean IsAdministrator = false;
		/**
		 * Added to the JSON objects returned to clients
		 */
		public List<SystemsContext> Systems = new ArrayList<SystemsContext>();
	}
	
	/**
	 * Per-system entry in the returned context; it reuses System_Id and the int flags from the
	 * grant type, while Role_Id is never set here and stays null.
	 */
	@SuppressFBWarnings(value={"URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD","SIC_INNER_SHOULD_BE_STATIC"})
	private class SystemsContext extends pdrMonitorSystemGrants {
		// Set only when a source with the matching system id and app name exists.
		public boolean hasBatcher  = false;
		public boolean hasLoader = false;
	}
	
    /**
     * Returns every Role_Id whose grant on the system allows the action: view for READ, configure
     * for WRITE. Any other action gives an empty list. A role granted twice on one system appears
     * twice.
     */
    @SuppressFBWarnings(value="DLS_DEAD_LOCAL_STORE",justification="retVal variable is used")
    @Override
    public List<String> resolveRole(String theContext,
            AuthorisationActionEnum theAction) throws Exception {
        List<String> retVal = new ArrayList<String>();
        // No system registered yet grants no role, as an unknown system does (getSystem throws then)
        pdrMonitorSystem system = pdrMonitorConfigManager.getInstance().getSystems().isEmpty() ? null : pdrMonitorConfigManager.getInstance().getSystem(theContext);
        if (system != null) {
            if (system.Grants != null) {
                for (pdrMonitorSystemGrants grants : system.Grants) {
                    if (theAction == AuthorisationActionEnum.READ) {
                        if (grants.canView()) {
                            retVal.add(grants.Role_Id);
                        }
                    }
                    if (theAction == AuthorisationActionEnum.WRITE) {
                        if (grants.canConfigure()) {
                            retVal.add(grants.Role_Id);
                        }
                    }
                }
            }
            
        }
        
        return retVal;
    }

    @SuppressFBWarnings(value={"UC_USELESS_OBJECT","DM_STRING_CTOR","URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD"})
    @Override
    public String resolveRolesToContext(String theSessionKey, String theUsername, String theAdminRole,List<IdentityRole> theRoles)
            throws Exception {
    	Context outcome = new Context();
    	outcome.SessionKey = theSessionKey;
    	outcome.Username = theUsername;
    	pdrMonitorConfigManager man = pdrMonitorConfigManager.getInstance();
        //assemble user
        Map<String,SystemsContext> allSystems = new HashMap<String,SystemsContext>();
        // Admin status is settled in its own pass first, so it applies to every role in the second
        // pass whatever the role order.
        for (IdentityRole role : theRoles) {
            if (!role.getIsActive()) {
                continue;
            }
            if (role.Role_Id.equalsIgnoreCase(theAdminRole)) {
            	outcome.IsAdministrator = true;
            }
        }
        // A second pass merges the grants of each active role across all active systems into one
        // entry per system id.
        for (IdentityRole role : theRoles) {
            if (!role.getIsActive()) {
                continue;
            }
            for (pdrMonitorSystem sys : man.getSystems()) {
                // Inactive systems are left out even for administrators.
                if (!Util.intToBoolean(sys.Is_Active)) {
                    continue;
                }
                
                if (sys.Grants != null) {
                    for (pdrMonitorSystemGrants grant : sys.Grants) {
                        // A grant with neither flag adds nothing, so no entry ends up with both
                        // flags zero.
                        if (!grant.canView() && !grant.canConfigure()) {
                            continue;
                        }

                        // Administrators receive every grant that carries a flag, whatever its
                        // role.
                        if (grant.Role_Id.equalsIgnoreCase(role.Role_Id) || outcome.IsAdministrator) {
                            // Entries are keyed by the grant's System_Id, case-sensitively, so ids
                            // differing only in case become separate entries.
                            if (!allSystems.containsKey(grant.System_Id)) {
                            	SystemsContext v = new SystemsContext();
                                v.System_Id = new String(grant.System_Id);                                
                                allSystems.put(v.System_Id, v);
                            }
                            SystemsContext systemsContext = allSystems.get(grant.System_Id);
                            // Flags are only ever set, never cleared, so the result is the union.
                            // Example: role A may view system X and role B may configure it, so X
                            // ends with both flags set.
                            if (grant.canConfigure()) {
                                systemsContext.Can_Configure = Util.booleanToInt(true);
                            }
                            if (grant.canView()) {
                                systemsContext.Can_View = Util.booleanToInt(true);
                            }
                        }
                    }
                }
            }
            

        }
        
        // flag which systems have a batcher and/or loader source configured
        List<pdrMonitorSource> allsources = man.getSources();
        // System ids and app names are compared ignoring case; each entry is checked against every
        // source.
        for (SystemsContext systemContext : allSystems.values()) {
            for (pdrMonitorSource source : allsources) {
                if (systemContext.System_Id.equalsIgnoreCase(source.System_Id)) {
                    if (source.App_Name.equalsIgnoreCase("pdrBatcher")) {
                        systemContext.hasBatcher = true;
                    }
                    if (source.App_Name.equalsIgnoreCase("pdrLoader")) {
                        systemContext.hasLoader = true;
                    }
                }
                
            }
            
        }
        
        // Order follows the HashMap iteration order, which is not sorted.
        outcome.Systems = new ArrayList<SystemsContext>(allSystems.values()); 
        
        return JsonUtilities.toJson(outcome);
    }

}
