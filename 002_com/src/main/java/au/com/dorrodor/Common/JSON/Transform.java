package au.com.dorrodor.Common.JSON;

import com.google.gson.JsonObject;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * One JSON transform definition of the file named by json_transform_config:
 * {@code <Transform Id="..." Scope="..."><Json>...</Json></Transform>}.
 */
@XStreamAlias("Transform")
public class Transform
{
  /**
   * Id and Scope are XML attributes of Transform, while Json is read as the text of a child
   * element.
   */
  @XStreamAsAttribute
  public String Id;
  @XStreamAsAttribute
  public String Scope;
  public String Json;
  /** The parsed Json, set once the file is loaded. */
  public transient JsonObject JsonObj;
}
