/*
 * Loads transform specs as the manager reads its XML file and runs documents through them,
 * checking field copying, step conversion, per-element records and lookup by id and scope. Each
 * load writes a temporary file into the shared manager singleton, and single quotes become double
 * quotes so the specs fit in Java strings.
 */
package au.com.dorrodor.Common.JSON;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class JsonUtilitiesTransformTest
{
  private static JsonTransformManager load(String... theTransforms) throws Exception
  {
    Path file = Files.createTempFile("transforms", ".xml");
    file.toFile().deleteOnExit();
    Files.writeString(file, "<Transforms>" + String.join("", theTransforms).replace('\'', '"') + "</Transforms>");
    JsonTransformManager.getInstance().loadTransformConfig(file.toString());
    return JsonTransformManager.getInstance();
  }

  /** Transforms a document by a spec loaded as JsonTransformManager loads the transform file */
  private static String transform(String theSource, String theSpec) throws Exception
  {
    // Found with scope any and id T although the transform has no Scope and its id is t.
    JsonObject t = load("<Transform Id='t'><Json>" + theSpec + "</Json></Transform>").getTransform("any", "T");
    return new JsonUtilities().transformJson(JsonUtilities.getJsonObjectFromString(theSource.replace('\'', '"')), t, null).replace('"', '\'');
  }

  @Test
  void fieldsetsRenameConvertAndCopyFields() throws Exception
  {
    // Only listed fields reach the output, so b is dropped; status ok matches the OK lookup entry
    // regardless of case.
    assertEquals("{'a':'1','day':'02/01/2024','kind':'Accept'}", transform(
        "{'a':'1','b':'x','when':'2024-01-02','status':'ok'}",
        "{'fieldset':[{'from':'$.a','to':'a'},{'from':'$.when','to':'day','via':{'type':'date','sourceFormat':'yyyy-MM-dd','format':'dd/MM/yyyy'}},"
            + "{'from':'$.status','to':'kind','via':{'type':'case','lookup':[{'from':'OK','to':'Accept'}]}}]}"));
    // includeAllFields keeps the plain fields a and type but not the nested object sub; the
    // dynamic entry takes its field name from the value at $.type, giving code, and $.none adds
    // nothing.
    assertEquals("{'a':'1','type':'code','code':'1'}",
        transform("{'a':'1','type':'code','sub':{'z':1}}", "{'includeAllFields':true,'fieldset':[{'from':'$.a','dynamic':'$.type'},{'from':'$.none','to':'x'}]}"));
    // With no $.type the dynamic entry is skipped and b is still copied.
    assertEquals("{'b':'1'}", transform("{'a':'1'}", "{'fieldset':[{'from':'$.a','dynamic':'$.type'},{'from':'$.a','to':'b'}]}"));
  }

  @Test
  void forEachMakesUniqueRecordsWithParentFields() throws Exception
  {
    // The repeated third row is dropped; each record gains the parent field file, and id stays a
    // number while v gains the appended !.
    assertEquals("{'records':[{'file':'f1','key':1,'value':'A!'},{'file':'f1','key':2,'value':'B!'}]}", transform(
        "{'file':'f1','rows':[{'id':1,'v':'A'},{'id':2,'v':'B'},{'id':2,'v':'B'}]}",
        "{'fieldset':[{'from':'$.rows','to':'records','uniqueRecords':true,'forEach':{'includeParentFields':true,"
            + "'fieldset':[{'from':'$.id','to':'key'},{'from':'$.v','to':'value','via':{'type':'append','text':'!'}}]}}]}"));
  }

  @Test
  void transformsAreFoundByIdAndScope() throws Exception
  {
    JsonTransformManager mgr = load("<Transform Id='a' Scope='src1'><Json>{'to':'one'}</Json></Transform>",
        "<Transform Id='a'><Json>{'to':'any'}</Json></Transform>", "<Transform Id='b' Scope='src2'><Json>{}</Json></Transform>");
    // Scope and id match regardless of case; src2 has no a of its own, so it falls back to the
    // unscoped one.
    assertEquals("one", mgr.getTransform("SRC1", "A").get("to").getAsString());
    assertEquals("any", mgr.getTransform("src2", "a").get("to").getAsString());
    assertEquals("$", mgr.getTransform("src2", "a").get("__Id").getAsString());
    // b exists only under src2, so src1 gets an exception rather than a fallback.
    assertThrows(Exception.class, () -> mgr.getTransform("src1", "b"));
  }
}
