package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.IdentityRole;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.List;

/**
 * *****************************************************************************
 * Internal POJO used to represent the data in a user update request to the web API *
 * *
 *****************************************************************************
 */
@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification = "Fields are accessed by JSON serialisation")
class UserUpdateSet {

    /**
     * Created empty, like UpdateSet, so a body that omits the roles leaves an empty list rather
     * than null.
     */
    public List<IdentityRole> Roles;

    /**
     * ********************************************************************* Build
     * a new instance *
     *********************************************************************
     */
    public UserUpdateSet() {
        Roles = new ArrayList<>();
    }
}
