/*
 * Runtime-visible method annotation carrying a media type, TEXT_PLAIN by default; WebClient.doPost
 * turns such names into Content-Type values by replacing '_' with '/'.
 */
package au.com.dorrodor.Common.Web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WebContent {
    public abstract MediaType value() default MediaType.TEXT_PLAIN;
    
    public enum MediaType {
        TEXT_PLAIN,
        TEXT_XML,
        APPLICATION_JSON,
        TEXT_CSV,
        TEXT_HTML,
    }

}
