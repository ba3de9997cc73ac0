package au.com.dranedex.Pdr.Monitor.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Used when parsing the JSON properties.
 *
 */
class PropItemCollection
{
	/**
	 * Root of the configuration endpoint response; a null properties list after parsing would fail
	 * the loop in validateSource.
	 */
	PropItemCollection()
	{
	}
	
	public List<PropItem> properties = new ArrayList<PropItem>();
}
