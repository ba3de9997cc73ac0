package au.com.dorrodor.Common.JSON;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.spi.json.GsonJsonProvider;
import com.jayway.jsonpath.spi.mapper.GsonMappingProvider;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * JSON (de)serialisation helpers, configured by JsonOptions (dates as
 * yyyy-MM-dd'T'HH:mm:ss.SSSX unless other options are given).
 */
public class JsonUtilities
{
  public static <T> T fromJson(String theJson, Class<T> theType)
  {
    // Each call builds fresh default JsonOptions.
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
    // Gson throws when the text is not a JSON object.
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
    // Strings come back unquoted: {"a":"x","b":[1]} gives x for a and [1] for b.
    return member.isJsonPrimitive() ? member.getAsString() : member.toString();
  }

  /** The key that tags each object node of a walked document with its JSON path */
  private static final String NODE_ID = "__Id";

  /** JsonPath over Gson documents; a path that finds nothing reads as null */
  private static final Configuration JSON_PATH = Configuration.builder().jsonProvider(new GsonJsonProvider())
      .mappingProvider(new GsonMappingProvider()).options(Option.SUPPRESS_EXCEPTIONS).build();

  /** Name and parent of the object nodes walked into this instance's tree */
  private JsonTree itsTree = new JsonTree();

  /**
   * Tags every object below a node (itself already tagged) with an __Id, its JSON path such as
   * $.items[0], and, when asked, records the name and parent of each in this instance's tree.
   * Objects in an array are named by the array's member and have the array's owner as parent.
   */
  public void walkJsonDocumentTree(JsonObject theNode, String theName, JsonObject theParent, boolean addToTree)
  {
    if (addToTree)
      itsTree.addNode(theNode, theName, theParent);
    // The node must already carry an __Id; transformJson tags the root as $.
    String id = theNode.get(NODE_ID).getAsString();
    // The node's own __Id entry is a string, so walking it has no effect.
    for (Map.Entry<String, JsonElement> e : new ArrayList<>(theNode.entrySet()))
      walkElement(e.getValue(), id + "." + e.getKey(), e.getKey(), theNode, addToTree);
  }

  private void walkElement(JsonElement theElement, String theId, String theName, JsonObject theParent, boolean addToTree)
  {
    if (theElement.isJsonObject())
    {
      JsonObject o = theElement.getAsJsonObject();
      // An existing __Id is kept, so walking the same tree again changes no paths.
      if (!o.has(NODE_ID))
        o.addProperty(NODE_ID, theId);
      walkJsonDocumentTree(o, theName, theParent, addToTree);
    }
    else if (theElement.isJsonArray())
    {
      int i = 0;
      for (JsonElement item : theElement.getAsJsonArray())
        walkElement(item, theId + "[" + (i++) + "]", theName, theParent, addToTree);
    }
  }

  /**
   * Transforms a document by a transform spec (JsonTransformSpec as JSON):
   * <ul>
   * <li>from: JsonPath of the value, read from the current node (the whole spec's node when absent);</li>
   * <li>fieldset: the value becomes an object of the fields of the child specs, each stored under its
   * "to" name, or under the text that its "dynamic" path reads; includeAllFields first copies the
   * plain fields of the node, includeParentFields those of its parent object;</li>
   * <li>forEach: each element of the array read becomes one record by that spec, uniqueRecords drops
   * repeated records;</li>
   * <li>via: a plain value is converted by JsonTransformSpecVia, with the variables given.</li>
   * </ul>
   * @return the transformed document as JSON text
   */
  public String transformJson(JsonObject theSource, JsonObject theTransform, Map<String, Object> theVariables) throws Exception
  {
    // The copy keeps the caller's document free of __Id tags.
    JsonObject source = theSource.deepCopy();
    source.addProperty(NODE_ID, "$");
    walkJsonDocumentTree(source, null, null, true);
    JsonElement result = transform(new Gson().fromJson(theTransform, JsonTransformSpec.class), source, theVariables);
    // A null result gives the text "null".
    return result == null ? "null" : result.toString();
  }

  private JsonElement read(JsonElement theNode, String thePath)
  {
    // Null and plain values cannot be queried. Only the path "$" returns them as they are.
    if (theNode == null || !(theNode.isJsonObject() || theNode.isJsonArray()))
      return "$".equals(thePath) ? theNode : null;
    Object value = JsonPath.using(JSON_PATH).parse(theNode).read(thePath);
    if (value == null || value instanceof JsonElement)
      return (JsonElement) value;
    // A non-Gson result from JsonPath is turned back into a JSON tree.
    return new Gson().toJsonTree(value);
  }

  private JsonElement transform(JsonTransformSpec theSpec, JsonElement theNode, Map<String, Object> theVariables) throws Exception
  {
    JsonElement value = theSpec.from == null ? theNode : read(theNode, theSpec.from);
    if (theSpec.forEach != null)
    {
      JsonArray records = new JsonArray();
      if (value != null && !value.isJsonNull())
      {
        // A single non-array value is handled as a one-element array.
        for (JsonElement item : value.isJsonArray() ? value.getAsJsonArray() : single(value))
        {
          JsonElement record = transform(theSpec.forEach, item, theVariables);
          // Null records are skipped. contains compares whole JSON trees, so only identical
          // records count as repeats.
          if (record != null && !(theSpec.uniqueRecords && records.contains(record)))
            records.add(record);
        }
      }
      return records;
    }
    if (theSpec.fieldset != null)
    {
      JsonObject record = new JsonObject();
      if (value != null && value.isJsonObject())
      {
        // A parent is found only for objects recorded while the source was walked.
        JsonObject parent = theSpec.includeParentFields ? itsTree.getParent(value.getAsJsonObject()) : null;
        if (parent != null)
          copyFields(parent, record);
        if (theSpec.includeAllFields)
          copyFields(value.getAsJsonObject(), record);
      }
      for (JsonTransformSpec field : theSpec.fieldset)
      {
        JsonElement fieldValue = transform(field, value, theVariables);
        String name = field.dynamic == null ? field.to : asText(read(value, field.dynamic));
        // A field with no name keeps its result only if that result is an object, whose members
        // are merged into the record.
        if (fieldValue == null || (name == null && !fieldValue.isJsonObject()))
          continue;
        if (name == null && fieldValue.isJsonObject())
          fieldValue.getAsJsonObject().entrySet().forEach(e -> record.add(e.getKey(), e.getValue()));
        else
          record.add(name, fieldValue);
      }
      return record;
    }
    if (value == null || value.isJsonNull())
      return null;
    if (theSpec.via != null)
      return new JsonPrimitive(theSpec.via.transformSourceValue(asText(value), theVariables));
    // The copy is stripped of ids, leaving the tagged source intact for later reads and parent
    // lookups.
    return withoutIds(value.deepCopy());
  }

  private static JsonArray single(JsonElement theValue)
  {
    JsonArray a = new JsonArray();
    a.add(theValue);
    return a;
  }

  private static String asText(JsonElement theValue)
  {
    return theValue == null || theValue.isJsonNull() ? null : theValue.isJsonPrimitive() ? theValue.getAsString() : theValue.toString();
  }

  /** Copies the plain (not object or array) fields of a node */
  private static void copyFields(JsonObject theFrom, JsonObject theTo)
  {
    for (Map.Entry<String, JsonElement> e : theFrom.entrySet())
    {
      // __Id and nested objects and arrays are not copied.
      if (!NODE_ID.equals(e.getKey()) && (e.getValue().isJsonPrimitive() || e.getValue().isJsonNull()))
        theTo.add(e.getKey(), e.getValue().deepCopy());
    }
  }

  private static JsonElement withoutIds(JsonElement theValue)
  {
    if (theValue.isJsonObject())
    {
      theValue.getAsJsonObject().remove(NODE_ID);
      theValue.getAsJsonObject().entrySet().forEach(e -> withoutIds(e.getValue()));
    }
    else if (theValue.isJsonArray())
      theValue.getAsJsonArray().forEach(JsonUtilities::withoutIds);
    return theValue;
  }
}
