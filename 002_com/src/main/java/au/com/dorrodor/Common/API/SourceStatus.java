package au.com.dorrodor.Common.API;

import java.util.ArrayList;
import java.util.List;

/**
 * *****************************************************************************
 * Internal POJO used to expose filesystem source details to the web API *
 * *
 *****************************************************************************
 */
class SourceStatus {

    /**
     * Package-private and created empty, so an unknown data source still serialises as an empty
     * property list.
     */
    List<SourceItem> properties;

    /**
     * ********************************************************************* Build
     * a new blank instance *
     *********************************************************************
     */
    SourceStatus() {
        properties = new ArrayList<>();
    }
}
