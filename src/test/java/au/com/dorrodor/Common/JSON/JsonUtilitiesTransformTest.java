package au.com.dorrodor.Common.JSON;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class JsonUtilitiesTransformTest
{
  /** Prepares the transform as JsonTransformManager does when loading it */
  private static String transform(String theSource, String theTransform) throws Exception
  {
    JsonObject t = JsonUtilities.getJsonObjectFromString(theTransform.replace('\'', '"'));
    t.addProperty("__Id", "$");
    new JsonUtilities().walkJsonDocumentTree(t, null, t, false);
    return new JsonUtilities().transformJson(JsonUtilities.getJsonObjectFromString(theSource.replace('\'', '"')), t, null).replace('"', '\'');
  }

  @Test
  void fieldsetsRenameConvertAndCopyFields() throws Exception
  {
    assertEquals("{'a':'1','day':'02/01/2024','kind':'Accept'}", transform(
        "{'a':'1','b':'x','when':'2024-01-02','status':'ok'}",
        "{'fieldset':[{'from':'$.a','to':'a'},{'from':'$.when','to':'day','via':{'type':'date','sourceFormat':'yyyy-MM-dd','format':'dd/MM/yyyy'}},"
            + "{'from':'$.status','to':'kind','via':{'type':'case','lookup':[{'from':'OK','to':'Accept'}]}}]}"));
    assertEquals("{'a':'1','type':'code','code':'1'}",
        transform("{'a':'1','type':'code','sub':{'z':1}}", "{'includeAllFields':true,'fieldset':[{'from':'$.a','dynamic':'$.type'},{'from':'$.none','to':'x'}]}"));
  }

  @Test
  void forEachMakesUniqueRecordsWithParentFields() throws Exception
  {
    assertEquals("{'records':[{'file':'f1','key':1,'value':'A!'},{'file':'f1','key':2,'value':'B!'}]}", transform(
        "{'file':'f1','rows':[{'id':1,'v':'A'},{'id':2,'v':'B'},{'id':2,'v':'B'}]}",
        "{'fieldset':[{'from':'$.rows','to':'records','uniqueRecords':true,'forEach':{'includeParentFields':true,"
            + "'fieldset':[{'from':'$.id','to':'key'},{'from':'$.v','to':'value','via':{'type':'append','text':'!'}}]}}]}"));
  }
}
