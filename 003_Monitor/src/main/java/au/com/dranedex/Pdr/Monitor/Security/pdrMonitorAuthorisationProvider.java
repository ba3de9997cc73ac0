package au.com.dranedex.Pdr.Monitor.Security;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSystem;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSystemGrants;
import au.com.dranedex.Util.AuthorisationActionEnum;
import au.com.dranedex.Util.AuthorisationProviderInt;
import au.com.dranedex.Util.IdentityRole;
import au.com.dranedex.Util.JsonUtilities;
import au.com.dranedex.Util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An authorisation provider for the pdrMonitor
 */
public class pdrMonitorAuthorisationProvider implements AuthorisationProviderInt {

    @Override
    public List<String> resolveRole(String systemId, AuthorisationActionEnum userAction) throws Exception {

        // When given a system and action, we will return a list of Role_Id's that achieve that.
        ArrayList<String> results = new ArrayList<String>();

        // The grants are taken right from the in-memory configuration.
        pdrMonitorSystem system = pdrMonitorConfigManager.getInstance().getSystem(systemId);
        // An unknown system or one without grants yields an empty list rather than null.
        if (system != null && system.Grants != null) {

            for (pdrMonitorSystemGrants grant: system.Grants) {

                // Actions other than READ and WRITE never match a grant, so they also give an
                // empty list.
                if (userAction == AuthorisationActionEnum.READ) {
                    // It's a simple check
                    if (grant.canView())
                        results.add(grant.Role_Id);
                } else if (userAction == AuthorisationActionEnum.WRITE) {
                    // WRITE looks only at Can_Configure, so a role with view but not configure is
                    // left out.
                    if (grant.canConfigure())
                        results.add(grant.Role_Id);
                }
            }

        }

        return results;
    }

    @Override
    public String resolveRolesToContext(String sessionKey, String username, String administratorRoleId, List<IdentityRole> identityRoles) throws Exception {

        // The JSON of this context is what callers receive; an empty role list gives no systems
        // and a non-administrator context.
        Context context = new Context();
        context.SessionKey = sessionKey;
        context.Username = username;
        pdrMonitorConfigManager config = pdrMonitorConfigManager.getInstance();

        // We will pull out and store all the systems that are able to be managed and configured by the user, and
        // take things FROM the identityRoles collections.
        Map<String, SystemsContext> systemAuths = new HashMap<String, SystemsContext>();

        // Firstly we need to establish if they are an administrator
        for (IdentityRole role : identityRoles)
            if (role.getIsActive()) {
                // If it's the administrator role
                if (role.Role_Id.equalsIgnoreCase(administratorRoleId)) {
                    // Any one active role matching the administrator id sets this, and it is never
                    // cleared for the session.
                    context.IsAdministrator = true;
                }
            }

        // A role can give a user any or all of Can_View, Can_Configure or neither.

        for (IdentityRole role : identityRoles) {
            // Inactive roles add nothing, even when a grant names them.
            if (role.getIsActive())
                // For this role, run through the systems
                for (pdrMonitorSystem system : config.getSystems()) {

                    // Only deal with it if it's active
                    if (Util.intToBoolean(system.Is_Active)) {

                        // Run through the grants comparing to the available user's roles
                        if (system.Grants != null) {
                            for (pdrMonitorSystemGrants grant : system.Grants) {

                                // For the role, scan through the grants of the system's grants, adding then as necessary
                                if (grant.canView() || grant.canConfigure())

                                    // If the administrator, or if it matches the role ID's
                                    if (grant.Role_Id.equalsIgnoreCase(role.Role_Id) || context.IsAdministrator) {
                                        // Keyed by the grant's System_Id as given, so ids
                                        // differing only in case would get separate entries.
                                        SystemsContext systemsAuth = systemAuths.get(grant.System_Id);

                                        // If this is the first one, create a new one
                                        if (systemsAuth == null) {
                                            systemsAuth = new SystemsContext();
                                            systemsAuth.System_Id = new String(grant.System_Id);
                                            systemAuths.put(systemsAuth.System_Id, systemsAuth);
                                        }

                                        // Then merge into that original - remembering any captures
                                        if (grant.canConfigure())
                                            systemsAuth.Can_Configure = Util.booleanToInt(true);
                                        if (grant.canView())
                                            systemsAuth.Can_View = Util.booleanToInt(true);
                                    }
                            }
                        }
                    }
                }
        }

        // Now that we have the permitted systems to manage, we try to find out which of the applications are available.
        List<pdrMonitorSource> sources = config.getSources();
        for (SystemsContext systemsAuth: systemAuths.values()) {
            for (pdrMonitorSource source : sources) {
                // Sources for other systems are skipped; a system with no matching source keeps
                // both flags false.
                if (!systemsAuth.System_Id.equalsIgnoreCase(source.System_Id))
                    continue;
                if (source.App_Name.equalsIgnoreCase("pdrBatcher"))
                    systemsAuth.hasBatcher = true;
                if (source.App_Name.equalsIgnoreCase("pdrLoader"))
                    systemsAuth.hasLoader = true;
            }
        }

        // Now convert the map into a simple list.
        context.Systems = new ArrayList<SystemsContext>(systemAuths.values());

        // Return a JSON version
        return JsonUtilities.toJson(context);

    }

}
