package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Authentication.IdentityRole;

import java.util.ArrayList;
import java.util.List;

/**
 * *****************************************************************************
 * Internal POJO used to represent the data in a role update to the web API *
 * *
 *****************************************************************************
 */
class UpdateSet {

    /**
     * Created empty, so a body without a Roles entry passes the role manager an empty list, not
     * null.
     */
    public List<IdentityRole> Roles;

    /**
     * ********************************************************************* Build
     * a new instance *
     *********************************************************************
     */
    public UpdateSet() {
        Roles = new ArrayList<>();
    }
}
