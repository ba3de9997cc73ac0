package au.com.dorrodor.Common.JSON;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.List;

/**
 * The root of the JSON transform definition file: {@code <Transforms><Transform .../>...</Transforms>}.
 */
@XStreamAlias("Transforms")
public class Transforms
{
  /**
   * Implicit list: the Transform elements sit directly under Transforms, with no wrapping list
   * element.
   */
  @XStreamImplicit
  public List<Transform> Transforms;
}
