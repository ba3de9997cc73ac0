/*
 * Builds, from one handler class, a lookup of its annotated GET and POST endpoints and of the
 * handler fields that can receive request data. The constructor scans the class's declared
 * methods. It turns each WebGET or WebPOST method into a WebHandlerAPIWrapperMethod holding its
 * full path, access settings and one validation config per parameter, and files it in a per-verb
 * map keyed by path. Configuration errors are collected across all methods before the process is
 * ended, so every problem is logged in one run. Callers then read the endpoints for a verb through
 * getMethods.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.ObjectUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//A wrapper to identify a web handler and any associated GET & POST methods
public final class WebHandlerAPIWrapper {
    private static Logger logger = LoggerFactory.getLogger(WebHandlerAPIWrapper.class);
    /**
     * Left null when the class has no GET or POST endpoints, so a non-null value marks a handler
     * that registered at least one.
     */
    protected Class  Handler = null;

    /**
     * Each is set only when ObjectUtilities.getInheritedPrivateFields returns a field of that
     * name, matched case-insensitively, with exactly the expected type; otherwise it stays null.
     */
    public Field fieldURL, fieldParams, fieldUUID, fieldSessionKey;

    /**
     * Keyed by the full path after concatPath, so two methods with the same path under one verb
     * collide and put keeps the later one; HashMap gives no defined order.
     */
    private Map<String, WebHandlerAPIWrapperMethod> getMethods = new HashMap<>();
    private Map<String, WebHandlerAPIWrapperMethod> postMethods = new HashMap<>();

    @SuppressFBWarnings(value = "DM_EXIT", justification = "Exits if a fatal configuration error is detected")
    public WebHandlerAPIWrapper(Class theHandler)
    {
        // Stays empty when the class has no WebPath annotation, so method paths are then used as
        // written.
        String BasePath = "";

        boolean validAPIWrapper = true;

        if (theHandler.isAnnotationPresent(WebPath.class)){
            WebPath Resource = (WebPath)theHandler.getAnnotation(WebPath.class);
            BasePath = Resource.value();
        }

        // Loop through the methods
        for (Method method: theHandler.getDeclaredMethods())
        {
            // Holds the last wrapper built for this method; a method with both WebGET and WebPOST
            // gets two wrappers, and only the POST one reaches the parameter-count check below.
            WebHandlerAPIWrapperMethod wrapper = null;

            if (method.isAnnotationPresent(WebGET.class))
            {
                Util_Logger.debug(logger, "Detected Web API GET endpoint at method " + method.getName());
                WebGET resource = method.getAnnotation(WebGET.class);

                wrapper = new WebHandlerAPIWrapperMethod();
                wrapper.auth = resource.Authentication();
                wrapper.AuthContext = resource.AuthContext();
                wrapper.AdminAccessOnly = resource.AdminAccessOnly();
                wrapper.action = resource.Action();
                wrapper.method = method;
                wrapper.clazz = theHandler;
                // With base 'api' and method path 'users/${id}' the result is 'api/users/${id}';
                // setPath also records the position of each ${...} segment.
                wrapper.setPath(concatPath(BasePath, resource.Path()));

                // Get the WebContent annotation if present
                if (method.isAnnotationPresent(WebContent.class)){
                    WebContent param = (WebContent)method.getAnnotation(WebContent.class);
                    wrapper.contentType = param.value().toString();
                }

                // A bad parameter is recorded but the scan continues, so errors in later methods
                // are also logged before the exit below.
                if (!checkMethodParameters(wrapper, theHandler))
                {
                    validAPIWrapper = false;
                }

                // put returns the wrapper already stored under this path, so a non-null result
                // means a second GET method claims it; it is logged and the newer wrapper replaces
                // the older one.
                if (getMethods.put(wrapper.path, wrapper) != null)
                {
                    Util_Logger.errorNoRaise(logger, "Detected duplicate GET path " + wrapper.path + " in web handler " + theHandler.getName());
                }
            }

            if (method.isAnnotationPresent(WebPOST.class))
            {
                Util_Logger.debug(logger, "Detected Web API POST endpoint at method " + method.getName());
                WebPOST resource = method.getAnnotation(WebPOST.class);

                wrapper = new WebHandlerAPIWrapperMethod();
                wrapper.setPath(concatPath(BasePath, resource.Path()));
                wrapper.auth = resource.Authentication();
                wrapper.AuthContext = resource.AuthContext();
                wrapper.AdminAccessOnly = resource.AdminAccessOnly();
                wrapper.action = resource.Action();
                wrapper.method = method;
                wrapper.clazz = theHandler;

                // Get the WebContent annotation if present
                if (method.isAnnotationPresent(WebContent.class)){
                    WebContent param = (WebContent)method.getAnnotation(WebContent.class);
                    wrapper.contentType = param.value().toString();
                }

                if (!checkMethodParameters(wrapper, theHandler))
                {
                    validAPIWrapper = false;
                }
                
                // Unlike the GET branch, a duplicate POST path also marks the handler invalid and
                // so stops startup.
                if (postMethods.put(wrapper.path, wrapper) != null)
                {
                    Util_Logger.errorNoRaise(logger,"Detected duplicate POST path " + wrapper.path + " in web handler " + theHandler.getName());
                    validAPIWrapper = false;
                }
            }

            // The null check skips methods carrying neither annotation; more than ten parameters
            // is treated as a fatal configuration error.
            if ((wrapper != null) && (wrapper.methodParams.size() > 10))
            {
                Util_Logger.errorNoRaise(logger, "Detected method [" + method.getName() + "] in web handler [" + theHandler.getName() + "] exceeds maximum number of parameters [10]. Please update WebHandlerAPI class");
                validAPIWrapper = false;
            }
        }

        if (!validAPIWrapper)
        {
            Util_Logger.errorNoRaise(logger, "Detected fatal error in web API handler " + theHandler.getName() + ", aborting startup");
            // Terminates the JVM with a non-zero status, so a misconfigured handler stops the
            // server from starting instead of serving only some of its endpoints.
            System.exit(-1);
        }

        // A class with no endpoints is only logged: Handler stays null and no fields are scanned.
        if ((getMethods.size() <= 0) && (postMethods.size() <= 0))
        {
            Util_Logger.errorNoRaise(logger, "Error registering handler " + theHandler.getName() + ", no GET or POST methods detected");
        }
        else
        {
            //Scan for private vars of specific types
            List<Field> fields = ObjectUtilities.getInheritedPrivateFields(theHandler);
            // A later field with a matching name overwrites an earlier one, and the type test uses
            // equals, so a field declared as a subtype such as HashMap is skipped rather than
            // injected.
            for (Field field:fields){
                if (field.getName().equalsIgnoreCase("URL")){
                    if (field.getType().equals(String.class))
                    {
                        fieldURL = field;
                    }
                    else
                    {
                        Util_Logger.warning(logger, "Detected field URL is class " + field.getType().getName() + " is not assignable from String, skipping URL variable injection");
                    }
                }
                else if (field.getName().equalsIgnoreCase("Params")){
                    if (field.getType().equals(Map.class))
                    {
                        fieldParams = field;
                    }
                    else
                    {
                        Util_Logger.warning(logger, "Detected field Params in class " + field.getType().getName() + " is not assignable from Map, skipping Params variable injection");
                    }
                }
                else if (field.getName().equalsIgnoreCase("UUID")){
                    if (field.getType().equals(String.class))
                    {
                        fieldUUID = field;
                    }
                    else
                    {
                        Util_Logger.warning(logger, "Detected field UUID in class " + field.getType().getName() + " is not assignable from String, skipping UUID variable injection");
                    }
                }
                else if (field.getName().equalsIgnoreCase("SessionKey")){
                    if (field.getType().equals(String.class))
                    {
                        fieldSessionKey = field;
                    }
                    else
                    {
                        Util_Logger.warning(logger, "Detected field SessionKey in class " + field.getType().getName() + " is not assignable from String, skipping SessionKey variable injection");
                    }
                }
            }

            // Set last, and only after at least one endpoint was registered.
            Handler = theHandler;
        }
    }

    /**
     * Check the method parameters annotations and find the WebParamValidatorType
     * implementation to set for each method parameter
     * @param wmethod the wrapper method to evaluate
     * @param theHandler the handler class associated with this method
     * @return true if all parameters are valid and have appropriate annotations and validators
     */
    private boolean checkMethodParameters(WebHandlerAPIWrapperMethod wmethod, Class theHandler) 
    {
        // An API validation instance to find validator for standard types
        WebParamValidatorTypeFactory factory = WebParamValidatorTypeFactory.getInstance();
        boolean validMethodParams = true; // Set to false if any validation fails

        Method method = wmethod.method;
        // getParameterTypes and getParameters list parameters in the same declaration order, so
        // index pairs each Parameter with its type.
        Class[] parmTypes = method.getParameterTypes();
        int index=0;

        // Loop through each method param
        for (Parameter parameter:method.getParameters())
        {
            // Create a new validation configuration with default value
            WebParamValidationConfig paramConfig = new WebParamValidationConfig(parameter.getName(), parmTypes[index]);

            // get the WebParam annotation if present
            if (parameter.isAnnotationPresent(WebParam.class)){
                // Annotated values replace the defaults set by the WebParamValidationConfig
                // constructor.
                WebParam param = (WebParam)parameter.getAnnotation(WebParam.class);

                // overwrite the default value according to fields values
                paramConfig = paramConfig
                        .setSource(param.source())
                        .setMandatory(param.mandatory())
                        .setDefaultValue(param.defaultValue())
                        .setValidatorParam(param.validatorParam())
                        .setRegex(param.regex())
                        .setValidator(param.validator());

                // Default value can only be blank if param is mandatory
                if (paramConfig.getType().isPrimitive() && Util.isBlank(paramConfig.getDefaultValue()) && !paramConfig.isMandatory())
                {
                    // A primitive cannot hold null, so an optional primitive that is absent from
                    // the request needs a default; without one the handler is rejected.
                    Util_Logger.errorNoRaise(logger, "Detected missing DefaultValue in WebParam annotation in method [" + method.getName() + "] for optional primitive parameter [" + parameter.getName() + "] in web handler " + theHandler.getName());
                    validMethodParams = false;
                }
            }
            else 
            {
                // Parameter is not annotated, log error
                Util_Logger.errorNoRaise(logger, "Detected missing WebParam annotation in method [" + method.getName() + "] for parameter [" + parameter.getName() + "] in web handler " + theHandler.getName());
                // The config is still built with defaults and added to the method, so the
                // validator lookup and the parameter count still see this parameter.
                validMethodParams = false;
            }

            try 
            {                
                // Try to get the provided validator first
                WebParamValidatorTypeInt validatorInt = paramConfig.getValidator();
                // A validator set through the annotation wins; otherwise the factory is asked by
                // the type's fully qualified name, for example java.lang.String.
                if (validatorInt == null)
                {
                    // get the default validator checking the class name only
                    validatorInt = factory.getValidator(paramConfig.getType().getName());
                }
                // Check if a validator is provided
                if (validatorInt != null) 
                {
                    // Check validator type, have to be WebParamValidatorTypeInt
                    if (validatorInt instanceof WebParamValidatorTypeInt)
                    {
                        // Check validator implementation by firing a "1" value to it
                        try 
                        {
                            // Trial call with the value "1": a WebParamException means the
                            // validator ran and rejected the value, which is accepted, while
                            // IllegalArgumentException is taken to mean there is no implementation
                            // for the configured validator parameter.
                            validatorInt.validate("1", paramConfig);
                        }
                        catch(WebParamException e)
                        {
                            //do nothing, catching just in case the validate method is not blank
                        }
                        catch(IllegalArgumentException e)
                        {
                            Util_Logger.errorNoRaise(logger, "Detected missing validator implementation [" + paramConfig.getValidatorParam().name() + "] for java type [" + paramConfig.getType().getName() + "] in web handler " + theHandler.getName() + "."+ method.getName(), e);
                            validMethodParams = false;
                        }
                    }
                    else
                    {
                        Util_Logger.errorNoRaise(logger, "Detected invalidator class in method [" + method.getName() + "] for parameter [" + parameter.getName() + "] with java type [" + paramConfig.getValidator().getClass() + "] in web handler " + theHandler.getName());
                        validMethodParams = false;
                    }                    
                }
                else
                {
                    Util_Logger.errorNoRaise(logger, "Detected missing validator in method [" + method.getName() + "] for parameter [" + parameter.getName() + "] with java type [" + paramConfig.getType().getName() + "] in web handler " + theHandler.getName());
                    validMethodParams = false;
                }
            }
            catch (Exception e) 
            {
                // Any other exception raised while obtaining or probing the validator, including
                // one thrown by validate itself, lands here and marks the parameter invalid.
                Util_Logger.errorNoRaise(logger, "Detected error in validator constructor implementation [" + paramConfig.getValidatorParam().name() + "] for java type [" + paramConfig.getType().getName() + "]", e);
                validMethodParams = false;
            }

            // Add the validation config to the wm method parameters list
            wmethod.methodParams.add(paramConfig);
            // Advanced once per parameter to stay aligned with parmTypes.
            index++;
        }
        // True only if every parameter passed every check; all parameters are checked and added
        // even after a failure.
        return validMethodParams;
    }

    /**
     * Joins two path parts, adding one '/' only when neither side supplies one: ('api','users')
     * gives 'api/users', ('api/','users') gives 'api/users', and a blank first part returns the
     * second unchanged.
     */
    private String concatPath(String thePath1, String thePath2)
    {
        StringBuilder builder = new StringBuilder();

        if (!Util.isBlank(thePath1))
        {
            builder.append(thePath1);
        }
        if (!Util.isBlank(thePath2))
        {
            // builder.length() > 0 guarantees thePath1 was non-blank, so endsWith is never called
            // on null.
            if ((builder.length() > 0) && (!thePath1.endsWith("/")) && (!thePath2.startsWith("/")))
            {
                builder.append("/");
            }
            builder.append(thePath2);
        }
        return builder.toString();
    }

    /**
     * Returns a new list on each call, so callers can change it without touching the maps. The
     * verb is matched case-insensitively, any verb other than GET or POST gives null, and the
     * order follows the HashMap.
     */
    public List<WebHandlerAPIWrapperMethod> getMethods(String RequestType)
    {
        if (RequestType.equalsIgnoreCase("GET"))
      {
          return new ArrayList<>(getMethods.values());
      }
      else if (RequestType.equalsIgnoreCase("POST"))
      {
          return new ArrayList<>(postMethods.values());
      }
      else
      {
          return null;
      }
    }

}
