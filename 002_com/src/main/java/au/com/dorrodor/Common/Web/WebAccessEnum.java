/*
 * Two-valued allow or deny setting that XStream reads and writes through its enum converter.
 */
package au.com.dorrodor.Common.Web;

import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.converters.enums.EnumConverter;

@XStreamConverter(EnumConverter.class)
public enum WebAccessEnum {
    ALLOW,
    DENY
}
