package au.com.dorrodor.Common.JSON;

import au.com.dorrodor.Common.Java.Util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * This class is used to provide the options (also known as configuration) on how to perform
 * a JSON serialisation/deserialisation. This class is also used where some JSON will be read
 * from an external source and the creator may need to provide hints on how to interpret the
 * date fields.
 *
 */
public class JsonOptions
{
   /**
    * Builder-style options for creating a configured Gson instance; each setter returns this so
    * calls can be chained.
    */
   private boolean itsPrettyPrint = false;
   /**
    * Default is ISO-style with milliseconds and a zone offset, such as 2020-01-02T03:04:05.678Z
    * style text. A blank format leaves Gson's own default in place.
    */
   private String  itsDateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSX";
   private boolean itsApplyExcludeAnnotation = false;

   public JsonOptions setPrettyPrint(boolean thePrettyPrint)
   {
      this.itsPrettyPrint = thePrettyPrint;
      return this;
   }

   /**
    *
    * @param theDateFormat The DateFormat pattern as documented in class java.text.SimpleDateFormat.
    */
   public JsonOptions setDateFormat(String theDateFormat)
   {
      this.itsDateFormat = theDateFormat;
      return this;
   }

   /**
    * Set to true of the @JsonExclude() on Java classes should be honoured. If this flag is set to true
    * then serialisation of the POJO will not include fields/properties annotated with @JsonExclude(). It
    * will also prevent the deserialisation of JSON values into @JsonExclude() marked variables.
    */
   public JsonOptions setApplyExcludeAnnotation(boolean theApplyExcludeAnnotation)
   {
      this.itsApplyExcludeAnnotation = theApplyExcludeAnnotation;
      return this;
   }

   private ExclusionStrategy getExclusionStrategy()
   {
      return new ExclusionStrategy()
      {
         @Override
         public boolean shouldSkipClass(Class<?> clazz)
         {
           return false;
         }

         @Override
         public boolean shouldSkipField(FieldAttributes field)
         {
            // Skips any field that carries @JsonExclude, in both directions, because the strategy
            // is set for serialisation and deserialisation alike.
            if (field.getAnnotation(JsonExclude.class) != null)
               return true;
            return false;
         }
      };
   }

   /**
    * Builds a new Gson on each call, reflecting the options set at that moment.
    */
   public Gson getGson()
   {
      GsonBuilder jsonBld = new GsonBuilder();
      if (! Util.isBlank(this.itsDateFormat))
         jsonBld.setDateFormat(this.itsDateFormat);
      if (this.itsPrettyPrint)
         jsonBld.setPrettyPrinting();
      if (this.itsApplyExcludeAnnotation)
         jsonBld.setExclusionStrategies(getExclusionStrategy());

      return jsonBld.create();
   }
}
