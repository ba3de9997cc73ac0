package au.com.dranedex.Pdr.Batcher.API;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Entity class for configuration item
 *
 */
@SuppressFBWarnings(
        value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD",
        justification = "Data is exposed via JSON serialisation"
)
class ConfigItem
{
	/**
	 * The name of the property
	 */
    public String Name;
    /*
     * The property value
     */
    public String Value;
}
