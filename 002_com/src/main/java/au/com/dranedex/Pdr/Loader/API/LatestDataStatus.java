/*
 * Wraps the list of latest-data entries returned as JSON.
 */
package au.com.dranedex.Pdr.Loader.API;

import java.util.ArrayList;
import java.util.List;

class LatestDataStatus {
	List<LatestData> LatestData = new ArrayList<>();
}
