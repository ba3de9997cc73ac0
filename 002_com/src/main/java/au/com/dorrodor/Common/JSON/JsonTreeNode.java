/*
 * Name and parent object that JsonTree stores for one JSON object.
 */
package au.com.dorrodor.Common.JSON;

import com.google.gson.JsonObject;

public class JsonTreeNode
{
   public String Name;
   public JsonObject Parent;
}
