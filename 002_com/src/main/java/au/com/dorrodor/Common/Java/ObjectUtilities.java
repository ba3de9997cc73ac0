package au.com.dorrodor.Common.Java;

import au.com.dorrodor.Common.XML.XmlUtilities;

import com.thoughtworks.xstream.XStream;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reflection and copying helpers.
 */
public class ObjectUtilities
{
  private ObjectUtilities()
  {
    // Static helpers only
  }

  /**
   * The fields declared by a class and by each of its super-classes, private ones included.
   */
  public static List<Field> getInheritedPrivateFields(Class<?> theType)
  {
    List<Field> result = new ArrayList<Field>();
    // Stops before Object. A class's own fields come first, then each super-class's in turn.
    for (Class<?> c = theType; c != null && c != Object.class; c = c.getSuperclass())
      result.addAll(Arrays.asList(c.getDeclaredFields()));
    return result;
  }

  /**
   * A deep copy of an object graph, made by writing it to XML and reading it back.
   */
  public static Object deepClone(Object theObject)
  {
    if (theObject == null)
      return null;
    XStream converter = XmlUtilities.getConverter();
    // Goes through getConverter, so a type it refuses makes fromXML throw. Transient fields are
    // not carried into the copy.
    return converter.fromXML(converter.toXML(theObject));
  }
}
