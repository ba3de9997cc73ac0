package au.com.dranedex.Pdr.Batcher.API;

import java.util.ArrayList;
import java.util.List;

/** Class for holding a set of configuration items
 */
class ConfigSet {
	/**
	 * Starts empty, so a set without items is an empty list.
	 */
	List<ConfigItem> properties = new ArrayList<ConfigItem>();
}
