/*
 * Runtime-visible class annotation carrying a path string, which defaults to /api when no value is
 * given.
 */
package au.com.dorrodor.Common.Web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(value=RetentionPolicy.RUNTIME)
public @interface WebPath
{
  String value() default "/api";
}
