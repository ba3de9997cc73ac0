package au.com.dranedex.Pdr.Loader.API;

import au.com.dranedex.Pdr.Loader.Config.pdrReportRecord;
import au.com.dranedex.Pdr.Loader.Config.pdrReportTypeConfig;

import java.util.ArrayList;
import java.util.List;

/** Class for holding a set of report and record configuration updates
 */
class UpdateSet {
	/**
	 * Records and Reports are the JSON keys expected in the POST body. Each list stays empty when
	 * its key is absent.
	 */
	public List<pdrReportRecord> Records = new ArrayList<pdrReportRecord>();
	public List<pdrReportTypeConfig> Reports = new ArrayList<pdrReportTypeConfig>();
}
