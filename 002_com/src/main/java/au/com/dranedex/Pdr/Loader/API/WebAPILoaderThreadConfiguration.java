/*
 * Returns one loader thread's configuration as a JSON set of name and value pairs. The thread is
 * found by its numeric id among the manager's handlers. Its configuration object's declared,
 * non-transient fields are read by reflection and each value is turned into a string. An unknown
 * id or a missing configuration returns null instead of throwing.
 */
package au.com.dranedex.Pdr.Loader.API;

import au.com.dranedex.Pdr.Loader.pdrLoaderThread;
import au.com.dranedex.Pdr.Loader.pdrLoaderThreadConfig;
import au.com.dranedex.Pdr.Loader.pdrLoaderThreadManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebContent.MediaType;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@WebPath(value = "/api/app/threads/${thread}/configuration")
public class WebAPILoaderThreadConfiguration
{
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(MediaType.APPLICATION_JSON)
    public String getStatus(@WebParam(source = "thread", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String thread) throws Exception
    {
        String json = null;

        // A non-numeric id fails here with a NumberFormatException.
        int threadId = Integer.parseInt(thread);
        
        pdrLoaderThread loaderThread = null;
        for (pdrLoaderThread ct : pdrLoaderThreadManager.getInstance().getHandlers())
        {
            if (ct.getId() == threadId)
            {
                loaderThread = ct;
                break;
            }
        }
        if (loaderThread != null)
        {
            pdrLoaderThreadConfig c = loaderThread.getConfig();
            if (c != null)
            {
                ConfigSet cs = new ConfigSet();
                    
                // getDeclaredFields returns only the fields declared on the configuration's own
                // class, including static ones, and none inherited from superclasses.
                Field[] fields = c.getClass().getDeclaredFields();
                if (fields != null)
                {
                    for (Field field : fields)
                    {
                        // This makes private fields readable by field.get below.
                        field.setAccessible(true);
                        
                        // Marking a configuration field transient keeps it out of this response.
                        if (!Modifier.isTransient(field.getModifiers()))
                        {
                            ConfigItem i = new ConfigItem();
                            
                            i.Name = field.getName();
                            
                            Object o = field.get(c);
                            // A null field value is still listed, with its Value left unset.
                            if (o !=  null)
                            {
                                i.Value = o.toString();
                            }
                                
                            cs.properties.add(i);
                        }
                    }                
                }
                
                json = JsonUtilities.toJson(cs);
            } 
        }
        
        return json;
    }
}
