package au.com.dorrodor.Common.API;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * *****************************************************************************
 * Internal POJO used to expose properties to the web API *
 * *
 *****************************************************************************
 */
@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification = "Fields are accessed by JSON serialisation")
class PropItem {

    /**
     * Set by the configuration endpoint. Name is also the sort key there, so it must be non-null
     * before sorting.
     */
    public String Name;
    public String Value;
}
