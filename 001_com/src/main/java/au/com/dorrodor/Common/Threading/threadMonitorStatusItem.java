package au.com.dorrodor.Common.Threading;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a status report: a leaf holds a value, a branch holds a list of child items
 */
public class threadMonitorStatusItem
{
    private String name;
    private String value;
    private List<threadMonitorStatusItem> statusList;

    /**
     * Creates a branch item with an empty list of children
     * @param theName Name of the item
     */
    public threadMonitorStatusItem(String theName)
    {
        name = theName;
        // The value of a branch stays null.
        statusList = new ArrayList<threadMonitorStatusItem>();
    }

    /**
     * A leaf has a null child list, so adding an item to a leaf throws NullPointerException.
     */
    private threadMonitorStatusItem(String theName, String theValue)
    {
        name = theName;
        value = theValue;
    }

    /**
     * Adds a leaf item
     * @param theName Name of the item
     * @param theValue Value of the item
     */
    public void addItem(String theName, String theValue)
    {
        // Children keep the order in which they were added.
        statusList.add(new threadMonitorStatusItem(theName, theValue));
    }

    /**
     * Adds a leaf item with a number as value
     * @param theName Name of the item
     * @param theValue Value of the item
     */
    public void addItem(String theName, long theValue)
    {
        addItem(theName, Long.toString(theValue));
    }

    /**
     * Adds a child item
     * @param theItem The child item
     */
    public void addItem(threadMonitorStatusItem theItem)
    {
        statusList.add(theItem);
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * Returns the children, null for a leaf item
     * @return list of children
     */
    public List<threadMonitorStatusItem> getStatusList()
    {
        return statusList;
    }
}
