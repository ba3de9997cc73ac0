/*
 * Records each JSON object's name and parent object, keyed by the object's "__Id" string rather
 * than by the object itself. Every node passed to these methods must carry a primitive "__Id", or
 * the lookup throws. An unknown Id gives null, and a second addNode with the same Id replaces the
 * first.
 */
package au.com.dorrodor.Common.JSON;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class JsonTree
{
   private Map<String,JsonTreeNode> itsTreeNodes;

   public JsonTree()
   {
      itsTreeNodes = new HashMap<String,JsonTreeNode>();
   }

   private String getNodeId(JsonObject theNode)
   {
      return theNode.get("__Id").getAsJsonPrimitive().getAsString();
   }

   public void addNode(JsonObject theNode, String theName, JsonObject theParent)
   {
      JsonTreeNode node=new JsonTreeNode();
      node.Parent=theParent;
      node.Name=theName;
      itsTreeNodes.put(getNodeId(theNode), node);
   }

   public String getName(JsonObject theNode)
   {
      String name = null;

      String nId = getNodeId(theNode);
      if (nId != null) {
         JsonTreeNode tn = itsTreeNodes.get(nId);
         if (tn != null)
            name=tn.Name;
      }

      return name;
   }

   public JsonObject getParent(JsonObject theNode)
   {
      JsonObject parent = null;

      String nId = getNodeId(theNode);
      if (nId != null) {
         JsonTreeNode tn = itsTreeNodes.get(nId);
         if (tn != null)
            parent=tn.Parent;
      }

      return parent;
   }
}
