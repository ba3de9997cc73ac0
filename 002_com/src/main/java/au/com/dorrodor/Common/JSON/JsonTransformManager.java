/*
 * Loads named JSON transform definitions from an XML file and hands out their prepared JSON trees
 * by Id and scope, through one shared instance. The constructor makes Gson the process-wide
 * default JSON and mapping provider for JsonPath, with no extra options. loadTransformConfig
 * parses the file with XStream, checks that each definition has an Id and JSON text, parses the
 * text, tags the root and walks the tree once with JsonUtilities before keeping it. getTransform
 * then looks up the prepared tree.
 */
package au.com.dorrodor.Common.JSON;

import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.XML.XmlUtilities;

import com.google.gson.JsonObject;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.GsonJsonProvider;
import com.jayway.jsonpath.spi.json.JsonProvider;
import com.jayway.jsonpath.spi.mapper.GsonMappingProvider;
import com.jayway.jsonpath.spi.mapper.MappingProvider;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.util.EnumSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a singleton class that is reponsibile for managing the definition of
 * JSON transforms. This includes loading the JSON transform config, caching
 * the config in the memory of the JVM and providing API for retrieving instances
 * of JSON transforms.
 *
 */
public class JsonTransformManager
{
   private static Logger logger = LoggerFactory.getLogger(JsonTransformManager.class);

   /**
    * Null until a load completes; each completed load replaces it as a whole.
    */
   private Transforms itsTransforms;

   private JsonTransformManager()
   {
      Configuration.setDefaults(new Configuration.Defaults()
      {
         private final JsonProvider jsonProvider = new GsonJsonProvider();
         private final MappingProvider mappingProvider = new GsonMappingProvider();

         @Override
         public JsonProvider jsonProvider()
         {
            return jsonProvider;
         }

         @Override
         public MappingProvider mappingProvider()
         {
            return mappingProvider;
         }

         @Override
         public Set<Option> options()
         {
            return EnumSet.noneOf(Option.class);
         }
      });
   }

   private static class SingletonHolder
   {
      private static JsonTransformManager instance = new JsonTransformManager();
   }

   public static JsonTransformManager getInstance()
   {
      return SingletonHolder.instance;
   }

   /**
    * The empty default makes loadTransformConfig return without changing the loaded set.
    */
   public String getConfigFile()
   {
      return FilesystemManager.getInstance().getConfig("json_transform_config", "");
   }

   public void loadTransformConfig() throws Exception
   {
      loadTransformConfig(getConfigFile());
   }

   public void loadTransformConfig(String theConfigFile) throws Exception
   {
      if (Util.isBlank(theConfigFile))
         return;

      XStream x=XmlUtilities.getConverter();
      // The annotations must be registered before parsing so their aliases map the XML elements
      // onto these classes.
      x.processAnnotations(Transform.class);
      x.processAnnotations(Transforms.class);

      // The new set replaces the previous one only after every definition has been prepared, so a
      // definition that fails validation keeps the previous set active.
      Transforms transforms = (Transforms) x.fromXML(new File(theConfigFile));
      // A file with no definitions is stored as it is, so later getTransform calls find nothing
      // and throw.
      if ((transforms == null) || (transforms.Transforms == null)) {
         itsTransforms = transforms;
         return;
      }

      Util_Logger.info(logger, "Loaded " + transforms.Transforms.size() + " JSON transforms from " + theConfigFile);

      for (Transform t : transforms.Transforms) {
         if (Util.isBlank(t.Id))
            throw new Exception("Missing Id attribute in JSON transforn definition file " + theConfigFile);
         if (Util.isBlank(t.Json))
            throw new Exception("Missing JSON attribute in JSON transforn definition file " + theConfigFile);

         JsonObject jo = JsonUtilities.getJsonObjectFromString(t.Json);
         JsonUtilities ju = new JsonUtilities();
         // JsonTree keys nodes by their "__Id" string; the root gets "$".
         jo.addProperty("__Id", "$");
         ju.walkJsonDocumentTree(jo, null, jo, false);

         t.JsonObj = jo;
      }
      itsTransforms = transforms;
   }

   /**
    * Returns the first definition, in file order, whose Id matches ignoring case and which is
    * either unscoped or has a matching scope, also ignoring case. Example: with (A, scope X) then
    * (A, no scope), a request for A in scope Y skips the first and returns the second. The stored
    * tree itself is returned, so a caller's changes persist for later calls.
    */
   public JsonObject getTransform(String theScope, String theId) throws Exception
   {
      Transform tForm = null;

      if ((itsTransforms != null) && (itsTransforms.Transforms != null)) {
         for (Transform t : itsTransforms.Transforms) {
            if (! t.Id.equalsIgnoreCase(theId))
               continue;
            if (Util.isBlank(t.Scope)) {
               tForm = t;
               break;
            }
            if (t.Scope.equalsIgnoreCase(theScope)) {
               tForm = t;
               break;
            }
         }
      }

      if (tForm != null)
         return tForm.JsonObj;

      throw new Exception("Unable to find JSON transform with specification Id [" + theId + "] and Scope [" + theScope + "]");
   }
}
