/*
 * Holds an optional web proxy host and port, both as strings, filled from properties or
 * deserialised by XStream under the Proxy element.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Java.Util;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ObjectStreamException;
import java.util.Properties;

@XStreamAlias("Proxy")
@SuppressFBWarnings(value="PA_PUBLIC_PRIMITIVE_ATTRIBUTE",justification="Configuration class consumed by trusted code, encapsulation of properties is not really required")
public class WebProxyConfig {
	public String WebProxyHost;
	public String WebProxyPort;
	
	public WebProxyConfig() {
		setDefaultValues();
	}
	
	/**
	 * Both keys are read with null as the fallback, and the port is kept as text without any
	 * integer check.
	 */
	public static WebProxyConfig loadConfigFromProperties(Properties p) {
		WebProxyConfig aReturn = new WebProxyConfig();
		aReturn.WebProxyHost = Util.getProperty(p, "web_proxy_host", null);
		aReturn.WebProxyPort = Util.getProperty(p, "web_proxy_port", null);
		
		return aReturn;
	}
	
	private void setDefaultValues() {
		
	}
	
	/**
	 * Deserialisation can skip the constructor, so readResolve reapplies the default step, which
	 * here sets nothing.
	 */
	protected Object readResolve() throws ObjectStreamException {
		setDefaultValues();
		return this;
	}
}
