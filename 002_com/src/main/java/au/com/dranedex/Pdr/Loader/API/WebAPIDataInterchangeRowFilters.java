/*
 * Returns the names of all configured row filters from the cached configuration as a JSON list, in
 * ascending string order.
 */
package au.com.dranedex.Pdr.Loader.API;

import au.com.dranedex.Pdr.Loader.Config.pdrConfig;
import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebContent.MediaType;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

import java.util.ArrayList;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebPath("/api/data_interchange/row_filters")
public class WebAPIDataInterchangeRowFilters {

	private static Logger logger = LoggerFactory.getLogger(WebAPIDataInterchangeRowFilters.class);

	@WebGET(Action = AuthorisationActionEnum.READ)
	@WebContent(MediaType.APPLICATION_JSON)
	public String getStatus() throws Exception {

		// Load the base configuration
		pdrConfigManager cm = pdrConfigManager.getInstance();
		pdrConfig config = cm.getConfig();

		// The key set is copied into a new list, so sorting it does not reorder the configuration
		// map's own keys.
		ArrayList<String> filterNames = new ArrayList<String>(config.getRowFilter().keySet());
		Collections.sort(filterNames);
		return JsonUtilities.listToJson(filterNames);
	}

}
