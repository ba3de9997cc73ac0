/*
 * Serves GET /api/app/configuration by listing the application's configuration properties as
 * name/value pairs sorted by name. Any property whose name matches a comma-separated mask list is
 * omitted. The list comes from the config_properties_to_mask property itself, defaulting to
 * *PASSWORD*, and that property's own name is appended so it is excluded too. Masking reuses
 * FileMaskSpecification, treating property names as if they were file names.
 */
package au.com.dorrodor.Common.API;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Files.FileMaskSpecification;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;

/**
 * ****************************************************************************
 * Implements the web API to return details about the app configuration *
 * *
 *
 * @GET /api/app/configuration **
 ****************************************************************************
 */
@WebPath("/api/app/configuration")
@SuppressFBWarnings(value = "DM_STRING_CTOR", justification = "Avoid holding object references")
public class WebAPIAppConfiguration {

    /**
     * ********************************************************************
     * Web API endpoint to retrieve the app's configuration *
     ********************************************************************
     */
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getAppConfiguration() {
        String exclusions = "";

        // Get the configuration properties
        Properties props = ApplicationManager.getInstance().getConfiguration();

        // Get file system property exclusions (e.g. passwords)
        exclusions = Util.getProperty(props, "config_properties_to_mask", "*PASSWORD*");

        // Appending to a blank list would leave a leading comma, so the mask name alone becomes
        // the list; e.g. the default *PASSWORD* becomes "*PASSWORD*,config_properties_to_mask".
        if (!Util.isBlank(exclusions)) {
            exclusions += ",config_properties_to_mask";
        } else {
            exclusions = "config_properties_to_mask";
        }

        // Create the exclusion file mask specification
        FileMaskSpecification spec = new FileMaskSpecification();
        spec.setExcludeFileMask(exclusions);

        // Create and populate the configuration property wrapper
        PropItemCollection wrapper = new PropItemCollection();
        String key;
        PropItem prop;

        // Keys are taken as Objects and turned into text with toString, since a Properties map can
        // hold non-String keys.
        for (Object obj : props.keySet()) {
            key = obj.toString();

            prop = new PropItem();
            // A new String object is stored, as the class-level FindBugs suppression notes, so the
            // response does not hold the properties' own key objects.
            prop.Name = new String(key);
            // With a null default, a key whose value is not a String yields a null Value.
            prop.Value = props.getProperty(key, null);

            // A true result means the name passed the exclusion mask, so only unmasked properties
            // are added.
            if (spec.checkFileMask(prop.Name)) {
                // Add the property
                wrapper.properties.add(prop);
            }
        }

        // Sort them
        Collections.sort(wrapper.properties, new Comparator<PropItem>() {
            @Override
            public int compare(PropItem lhs, PropItem rhs) {
                // Plain String.compareTo makes the order case-sensitive: uppercase names sort
                // before lowercase ones, e.g. "Zeta" before "alpha".
                return lhs.Name.compareTo(rhs.Name);
            }
        });

        // Return them
        return JsonUtilities.toJson(wrapper);
    }
}
