/*
 * Serves a GET request that returns one batcher handler's configuration as JSON. It finds the
 * handler whose id matches the path value by scanning the manager's handler list. It then uses
 * reflection to turn each non-transient field declared on the config object's own class into a
 * name and string-value item. It appends any extra name and value pairs the handler reports, and
 * serialises the collected set; with no matching handler the method returns null.
 */
package au.com.dranedex.Pdr.Batcher.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerConfig;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerInt;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.List;

/**
 * Handler for getting Thread configuration
 *
 */
@WebPath("/api/app/threads/${thread}/configuration")
public class WebAPIBatcherThreadConfiguration
{
	/**
	 * Get the thread configuration
	 * @param theThreadId The thread id
	 * @return The Json string that represents the configuration
	 * @throws Exception For error during extracting Json string
	 */
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getThreadConfiguration (@WebParam(source="thread", mandatory = true, validatorParam = WebParamValidationEnum.POSITIVE) final int theThreadId) throws Exception
    {
        // Stays null when no handler has the requested id, so that case returns null rather than
        // throwing.
        String theReturn = null; // return value
        
        // get the thread config
        
	    	pdrBatcherHandlerInt pbhi = null;
    	    // get the threads, iterate looking for this ID
    	    Iterator<pdrBatcherHandlerInt> theManagers = pdrBatcherHandlerManager.getInstance().getHandlers().iterator();
    	    // Linear search where the first handler with an equal id wins, so a later handler with
    	    // the same id is never reached.
    	    while (theManagers.hasNext())
    	    {
    	        pdrBatcherHandlerInt theManager = theManagers.next();
	            if (theManager.getId() == theThreadId)
	            {
	            		pbhi = theManager;
	            		break;
	            }
    	    }
    	    
    	    if (pbhi != null)
    	    {
    	    		pdrBatcherHandlerConfig config = pbhi.getConfig();

    	    		ConfigSet configSet = new ConfigSet();
    	    		// getDeclaredFields gives fields of the runtime class only, not inherited
    	    		// ones, and includes private and static fields; the JDK does not fix their
    	    		// order.
    	    		Field []f = config.getClass().getDeclaredFields();
    	    		
    	    		if (f != null)
    	    		{
    	    			for (Field field : f)
    	    			{
    	    				// Needed so field.get below can read private or otherwise inaccessible
    	    				// fields.
    	    				field.setAccessible(true);
    	    				// Only the transient modifier is checked, so static non-transient
    	    				// fields are reported as well.
    	    				if (!Modifier.isTransient(field.getModifiers()))
    	    				{
    	    					ConfigItem item = new ConfigItem();
    	    					item.Name = field.getName();
    	    					Object value = field.get(config);
    	    					// A null field value still adds an item, with its name and a null
    	    					// Value.
    	    					if (value != null)
    	    						item.Value = value.toString();
    	    					
    	    					configSet.properties.add(item);
    	    				}
    	    			}
    	    		}
    	    		
    	    		/*
    	    		 * Adding support to handle supplemental configuration properties for batcher
    	    		 * Optional property: may not be reported at all
    	    		 */
    	    		List<AbstractMap.SimpleEntry<String, String>> supplementalConfigProperties = pbhi.reportSupplementalConfiguration();
    	    		// The extra list is optional; null adds nothing. Its items follow the
    	    		// reflected fields, so a name matching a field name appears twice.
    	    		if (supplementalConfigProperties != null)
    	    		{
    	    			for (AbstractMap.SimpleEntry<String, String> property : supplementalConfigProperties)
    	    			{
					ConfigItem item = new ConfigItem();
					item.Name = property.getKey().toString();
					String rawConfigValue = property.getValue().toString();
					if (rawConfigValue != null)
					{
						item.Value = rawConfigValue.toString();
					}
					configSet.properties.add(item);
    	    			}
    	    		}
    	    		// Converting Configuration into Json string
    	    		theReturn = JsonUtilities.toJson(configSet);
    	    }
        
        return theReturn;
    }
}
