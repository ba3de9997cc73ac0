package au.com.dranedex.Pdr.Monitor.Config;

/**
 * Used when parsing the JSON properties.
 *
 */
class PropItem
{
	/**
	 * Filled by JSON parsing of the source's configuration endpoint; Name is compared without
	 * regard to case.
	 */
	PropItem()
	{
	}
	
	public String Name;
	public String Value;
}
