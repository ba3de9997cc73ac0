/*
 * Lists every configured report type and applies a bulk ACTIVE or PAUSE action across all
 * non-SYSTEM reports. The GET reads report types from the cached configuration and returns their
 * ids as JSON. The POST first collects changed clones, then saves them one by one, and then flags
 * the cache expired so the edits appear on the next load.
 */
package au.com.dranedex.Pdr.Loader.API;

import au.com.dranedex.Pdr.Loader.Config.pdrConfig;
import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Config.pdrReportTypeConfig;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.ObjectUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebContent.MediaType;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebHelper;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebPath("/api/data_interchange/reports")
public class WebAPIDataInterchangeReports {

	private static Logger logger = LoggerFactory.getLogger(WebAPIDataInterchangeReports.class);

	/**
	 * Returns one entry per report type in the cache, with only Id filled in, in whatever order
	 * the configuration map yields its values.
	 */
	@WebGET(Action = AuthorisationActionEnum.READ)
	@WebContent(MediaType.APPLICATION_JSON)
	public String getStatus() throws Exception {

		// Create a new result object
		diFileList result = new diFileList();

		// Load the base configuration
		pdrConfigManager cm = pdrConfigManager.getInstance();
		pdrConfig config = cm.getConfig();

		Collection<pdrReportTypeConfig> rcs = config.getReportTypeConfig().values();
		for (pdrReportTypeConfig rc : rcs) {
			diFile bf = new diFile();
			bf.Id = rc.getReportType();
			result.reports.add(bf);
		}

		return JsonUtilities.toJson(result);

	}

	/**
	 * The bulk action comes from a form-encoded body such as action=PAUSE. A blank action skips
	 * all work and returns null. The word accepted here is PAUSE, not the PAUSED used by the
	 * per-report endpoint.
	 */
	@WebPOST(Action = AuthorisationActionEnum.WRITE)
	@WebContent(MediaType.TEXT_XML)
	public String updateReportTypeConfig(@WebParam(source = "_body", mandatory = true, validatorParam = WebParamValidationEnum.PASSTHROUGH) String postData) throws Exception {

		String result = null;
		if (!Util.isBlank(postData)) {
			Map<String, String> items = WebHelper.queryStringToMap(postData);

			// Load the data
			pdrConfigManager cm = pdrConfigManager.getInstance();
			pdrConfig config = cm.getConfig();

			Map<String, pdrReportTypeConfig> rcs = config.getReportTypeConfig();
			if (rcs != null) {

				// Process request action
				String status = items.get("action");
				if (!Util.isBlank(status)) {

					// Collect a changed copy of each non-system report whose state differs
					List<pdrReportTypeConfig> changed = new ArrayList<pdrReportTypeConfig>();
					// The unknown-action exception is thrown while visiting the first non-SYSTEM
					// report. If the map holds only SYSTEM reports, or none, an unknown action
					// instead falls through to the "already in state" reply.
					for (pdrReportTypeConfig rc : rcs.values()) {

						if (!Util.noNull(rc.getMarket()).equalsIgnoreCase("SYSTEM")) {

							if (status.equalsIgnoreCase("ACTIVE")) {

								// ACTIVE only clears the pause flag of paused reports and never
								// sets isActive, so an inactive report stays inactive. PAUSE picks
								// only reports that are active and not already paused.
								if (rc.getIsPaused()) {
									pdrReportTypeConfig rc0 = (pdrReportTypeConfig) ObjectUtilities.deepClone(rc);
									rc0.setIsPaused(false);
									changed.add(rc0);
								}
							} else if (status.equalsIgnoreCase("PAUSE")) {

								if (rc.getIsActive() && (!rc.getIsPaused())) {
									pdrReportTypeConfig rc0 = (pdrReportTypeConfig) ObjectUtilities.deepClone(rc);
									rc0.setIsPaused(true);
									changed.add(rc0);
								}
							} else {
								throw new Exception("Unknown status " + status + " in update request");
							}
						}
					}

					// Nothing is saved until every report has been checked, so an unknown action
					// aborts before any write. Example: three non-SYSTEM reports, two of them
					// paused, with action ACTIVE give two saves and the message "... for 2
					// reports".
					if (changed.size() > 0) {

						// Save the record and reload the cache
						for (pdrReportTypeConfig rc : changed) {
							cm.saveReportTypeConfig(rc);
						}
						cm.setCacheExpired(true);

						result = "Updated replication status to " + status + " for " + changed.size() + " reports";
						Util_Logger.info(logger, result);
					} else {
						result = "Replication status is already in " + status + " state";
					}
				}
			} else {
				throw new Exception("Unable to extract REPORT_TYPE data from configuration cache");
			}
		} else {
			throw new Exception("Detected empty POST data");
		}

		return result;
	}

}
