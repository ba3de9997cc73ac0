/*
 * One host entry marked allow or deny, kept as its configured text.
 */
package au.com.dorrodor.Common.Web;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("Host")
public class WebServerConfigIPAddress {
	public String Address;
	public WebAccessEnum Access;
}
