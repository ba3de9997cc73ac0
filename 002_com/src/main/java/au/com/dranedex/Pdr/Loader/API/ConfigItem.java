package au.com.dranedex.Pdr.Loader.API;

/** Class for holding a configuration item
 */
class ConfigItem {
	/**
	 * Name and Value are public fields so they map directly to the JSON keys of the same name.
	 */
	public String Name;
	public String Value;		
}
