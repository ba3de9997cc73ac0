package au.com.dranedex.Pdr.Loader.API;

import java.util.ArrayList;
import java.util.List;

/** Class for holding a set of configuration items
 */
class ConfigSet {
	/**
	 * Starts empty, so a set with no items serialises as an empty list rather than null.
	 */
	List<ConfigItem> properties = new ArrayList<ConfigItem>();
}
