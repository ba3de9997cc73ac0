package au.com.dorrodor.Common.JSON;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Type;
import java.util.List;

/**
 * JSON (de)serialisation helpers, configured by JsonOptions (dates as
 * yyyy-MM-dd'T'HH:mm:ss.SSSX unless other options are given).
 */
public class JsonUtilities
{
  public static <T> T fromJson(String theJson, Class<T> theType)
  {
    return new JsonOptions().getGson().fromJson(theJson, theType);
  }

  public static <T> T fromJson(String theJson, Type theType)
  {
    return new JsonOptions().getGson().fromJson(theJson, theType);
  }

  public static String toJson(Object theObject)
  {
    return new JsonOptions().getGson().toJson(theObject);
  }

  public static String listToJson(List<?> theList)
  {
    return listToJson(theList, new JsonOptions());
  }

  public static String listToJson(List<?> theList, JsonOptions theOptions)
  {
    return theOptions.getGson().toJson(theList);
  }

  public static JsonObject getJsonObjectFromString(String theJson)
  {
    return JsonParser.parseString(theJson).getAsJsonObject();
  }

  /**
   * The value of a top-level member of a JSON object: the text of a string or number, the JSON of
   * anything else, null when absent.
   */
  public static String getJsonMember(String theJson, String theMember)
  {
    JsonElement member = getJsonObjectFromString(theJson).get(theMember);
    if (member == null || member.isJsonNull())
      return null;
    return member.isJsonPrimitive() ? member.getAsString() : member.toString();
  }
}
