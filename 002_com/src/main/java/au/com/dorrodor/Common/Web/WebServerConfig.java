/*
 * Settings for the embedded web server, filled from properties by WebServer or deserialised by
 * XStream under the WebServer element. Hosts holds the allow and deny entries. Boxed fields get
 * their defaults in the constructor and again after deserialisation.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Certificate.CertificateStoreConfig;
import au.com.dorrodor.Common.Java.Util;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@XStreamAlias("WebServer")
@SuppressFBWarnings(value="PA_PUBLIC_PRIMITIVE_ATTRIBUTE",justification="Configuration class consumed by trusted code, encapsulation of properties is not really required")
public class WebServerConfig {
	public int Port;

	public Boolean EnableAuthentication;

	// Local HMAC Key
	public String API_KEY;
	public Date keyFileLastModifiedDate;
	public Integer TimeDriftToleranceSeconds;
	
	public String WWW_Root;
	public String WWW_Index;
	public Boolean WebDocumentEnableCache;
	public Boolean WebDocumentEnableSSI;
	public Boolean WebServiceCatalogEnable;
	
	public Integer NoThreads;
	public String ResponseHeaders;
	
	public CertificateStoreConfig HTTPS;
	
	public List<WebServerConfigIPAddress> Hosts = new ArrayList<WebServerConfigIPAddress>();
	
	public WebServerConfig() {
		setDefaultValues();
	}
	
	/**
	 * Only fields still null are filled, so values read from XML survive readResolve. Port,
	 * API_KEY, the web root and index, ResponseHeaders and HTTPS get no default.
	 */
	private void setDefaultValues() {
		if (WebDocumentEnableCache==null) {
			WebDocumentEnableCache = true;
		}
		if (WebDocumentEnableSSI==null) {
			WebDocumentEnableSSI = true;
		}
		if (NoThreads==null) {
			NoThreads = 10;
		}
		if (WebServiceCatalogEnable==null) {
			WebServiceCatalogEnable = true;
		}
		if (TimeDriftToleranceSeconds==null) {
			TimeDriftToleranceSeconds = 60;
		}
		if (EnableAuthentication == null) {
			EnableAuthentication = true;
		}
	}
	
	/**
	 * True means plain HTTP; HTTPS is chosen only when a store config exists and names a non-blank
	 * keystore file.
	 */
	public boolean getHttpProtocol() {
		boolean aReturn = true;
		
		if (HTTPS == null) {
			aReturn = true;
		} else {
			if (!Util.isBlank(HTTPS.KeyStoreFile)) {
				aReturn = false;
			}
		}
		
		return aReturn;
	}		
	
	protected Object readResolve() throws ObjectStreamException {
		setDefaultValues();
		return this;
	}
}
