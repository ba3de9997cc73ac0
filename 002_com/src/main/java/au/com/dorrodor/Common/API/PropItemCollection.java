package au.com.dorrodor.Common.API;

import java.util.ArrayList;
import java.util.List;

/**
 * *****************************************************************************
 * Internal POJO used to represent a collection of properties to the web API *
 * *
 *****************************************************************************
 */
class PropItemCollection {

    /**
     * Lower-case field name, unlike the other wrappers, so the serialised key is "properties".
     * Created empty so that adding entries and sorting never meet a null list.
     */
    public List<PropItem> properties;

    /**
     * ********************************************************************* Build
     * a new instance *
     *********************************************************************
     */
    public PropItemCollection() {
        properties = new ArrayList<>();
    }
}
