package au.com.dorrodor.Common.Application;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Authentication.AuthorisationProviderInt;
import au.com.dorrodor.Common.Authentication.IdentityRole;

import java.util.ArrayList;
import java.util.List;

/**
 * The XML configuration of the test application, and the authorisation provider that such
 * an application hands in: role SAMPLE_&lt;ACTION&gt; grants an action in any context.
 */
public class SampleAppConfiguration extends AppConfiguration {

    public String SampleSetting;

    public static class AuthorisationProvider implements AuthorisationProviderInt {
        /**
         * The context is ignored and each action needs one role, e.g. READ needs SAMPLE_READ.
         */
        public List<String> resolveRole(String theContext, AuthorisationActionEnum theAction) {
            List<String> roles = new ArrayList<>();
            roles.add("SAMPLE_" + theAction.name());
            return roles;
        }

        /**
         * The context is the user id and then each role id, comma separated, e.g.
         * "ann,VIEWER,PDR_ADMIN". With no roles it is the user id alone.
         */
        public String resolveRolesToContext(String theSessionKey, String theUserId, String theAdminRole, List<IdentityRole> theRoles) {
            StringBuilder sb = new StringBuilder(theUserId);
            for (IdentityRole r : theRoles) {
                sb.append(',').append(r.Role_Id);
            }
            return sb.toString();
        }
    }
}
