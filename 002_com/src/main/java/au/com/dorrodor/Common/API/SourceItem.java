package au.com.dorrodor.Common.API;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * *****************************************************************************
 * Internal POJO used to expose filesystem source details to the web API *
 * *
 *****************************************************************************
 */
@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification = "Data is exposed via JSON serialisation")
class SourceItem {

    public String Name;
    public String Value;

    /**
     * ********************************************************************* Build
     * a new instance and set the name and value *
     *
     * @param theName The name *
     * @param theValue The value *
     *********************************************************************
     */
    SourceItem(String theName, String theValue) {
        // Stored as given. Value may be null, for example when a date formatter returns nothing
        // for a missing date; that depends on the formatter.
        Name = theName;
        Value = theValue;
    }
}
