package au.com.dorrodor.Common.Web;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Hook for callers to adjust an HTTP connection before use; the base implementation changes
 * nothing.
 */
public class WebRequestConfig {
	// Model class to configure the HTTP request/connection
	public void configure(HttpURLConnection huc) throws IOException {
		// Implemented by caller
	}
}
