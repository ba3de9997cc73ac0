/*
 * Produces a CSV of daily request counts per group, with a flag for whether each group saw a
 * request within the last few minutes. Query parameters set the date window, the grouping column,
 * the filters and the recent threshold. getDIRequestLoad then supplies per-day counts, which are
 * merged into a map of pre-created day buckets, sorted, and written out as one row per day. The
 * connection is opened for the query and released in finally.
 */
package au.com.dranedex.Pdr.Loader.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebContent.MediaType;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

import java.sql.Connection;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebPath("/api/data_interchange/requests/status")
public class WebAPIDataInterchangeRequestStatus {

	private static Logger logger = LoggerFactory.getLogger(WebAPIDataInterchangeRequestStatus.class);

	public Map<String, String> Params;

	@WebGET(Action = AuthorisationActionEnum.READ)
	@WebContent(MediaType.TEXT_CSV)
	public String getStatus() throws Exception {

		Connection con = null;
		Date startDate = null;
		Date endDate = null;
		String groupField = "STATUS";
		String statusFilter = null;
		String typeFilter = null;

		// Read the query string
		startDate = Util.dateOffset(Util.dateTruncateTime(new Date()), 1, Calendar.DATE);
		startDate = Util.dateOffset(startDate, -5, Calendar.DATE);
		endDate = Util.dateOffset(Util.dateTruncateTime(new Date()), 1, Calendar.DATE);
		// Defaults are the window D-4 00:00 to D+1 00:00, grouping by STATUS, and a 60 minute
		// recent threshold. A non-numeric recentLastMins makes parseInt throw
		// NumberFormatException.
		int recentLastMins = 60;
		if (Params != null) {

			String ds = Params.get("startDate");
			if (!Util.isBlank(ds)) {
				startDate = Util.strToDate(ds, "dd/MM/yyyy");
			}

			ds = Params.get("endDate");
			if (!Util.isBlank(ds)) {
				endDate = Util.strToDate(ds, "dd/MM/yyyy");
				endDate = Util.dateOffset(endDate, 1, Calendar.DATE);
			}

			ds = Params.get("groupField");
			if (!Util.isBlank(ds)) {
				groupField = ds;
			}

			ds = Params.get("statusFilter");
			if (!Util.isBlank(ds)) {
				statusFilter = ds;
			}

			ds = Params.get("typeFilter");
			if (!Util.isBlank(ds)) {
				typeFilter = ds;
			}

			ds = Params.get("recentLastMins");
			if (!Util.isBlank(ds)) {
				recentLastMins = Integer.parseInt(ds);
			}

		}
		// Offset type 12 is minutes
		Date recentDate0 = Util.dateOffset(new Date(), -recentLastMins, Calendar.MINUTE);

		// Load dates into data array
		List<diRequestStatus> data = null;
		List<String> groups = new ArrayList<String>();

		try {

			// Open a database connection
			con = DbManager.getDbConnection();
			data = new ArrayList<diRequestStatus>();

			// Create an index of entries by date over days
			Map<Date, diRequestStatus> iData = new HashMap<Date, diRequestStatus>();
			Date d = startDate;
			// One empty bucket is created per day from startDate while the day is before endDate,
			// so days with no requests still get a row. Because this is a do-while, there is at
			// least one bucket even when the start is not before the end.
			do {
				diRequestStatus rs = new diRequestStatus();
				rs.RequestDate = d;
				iData.put(rs.RequestDate, rs);
				d = Util.dateOffset(d, 1, Calendar.DATE);
			} while (d.before(endDate));

			// Execute query to find the request counts
			getDIRequestLoad reqLoad = new getDIRequestLoad();
			List<diRequestReq> reqList = reqLoad.loadData(con, startDate, endDate, statusFilter, typeFilter, groupField,
					1440);

			// Merge the data
			for (diRequestReq r : reqList) {
				// A row merges into a pre-created bucket only when its RequestDate equals that
				// Date exactly. Any other date gets a bucket of its own.
				diRequestStatus rs = iData.get(r.RequestDate);
				if (rs == null) {
					rs = new diRequestStatus();
					rs.RequestDate = r.RequestDate;
					iData.put(rs.RequestDate, rs);
				}

				// Merge the entries
				diRequestReq rs1 = rs.RequestGroups.get(r.ReqGroup);
				if (rs1 == null) {
					rs.RequestGroups.put(r.ReqGroup, r);
				} else {
					rs1.ReqCount += r.ReqCount;
					if (rs1.MaxRequestDate == null) {
						rs1.MaxRequestDate = r.MaxRequestDate;
					} else if (r.MaxRequestDate != null && r.MaxRequestDate.after(rs1.MaxRequestDate)) {
						rs1.MaxRequestDate = r.MaxRequestDate;
					}
				}

				// Register group
				if (!groups.contains(r.ReqGroup)) {
					groups.add(r.ReqGroup);
				}
			}

			// Copy the objects to a list
			for (diRequestStatus rs : iData.values()) {
				data.add(rs);
			}

			// Sort data by date and groups
			data.sort((Comparator<diRequestStatus>) (rs1, rs2) -> {
				int rc = 0;
				rc = rs1.RequestDate.compareTo(rs2.RequestDate);
				return rc;
			});
			groups.sort((Comparator<String>) (s1, s2) -> {
				int rc = 0;
				rc = s1.compareTo(s2);
				return rc;
			});

			// Create a string builder
			StringBuilder result = new StringBuilder();

			// Create header
			result.append("Date");
			// Each group yields two columns, its count and NAME_IS_RECENT, with the groups in
			// alphabetical order.
			for (String group : groups) {
				result.append(",");
				result.append(group);
				result.append(",");
				result.append(group + "_IS_RECENT");
			}
			result.append("\r\n");

			// Create the body
			for (diRequestStatus stat : data) {
				result.append(Util.dateToStr(stat.RequestDate, "yyyy-MM-dd HH:mm:ss"));
				for (String group : groups) {

					// Get group load
					result.append(",");
					diRequestReq rs = stat.RequestGroups.get(group);
					if (rs != null) {
						result.append(rs.ReqCount);
						result.append(",");
						String isRecent = "0";
						// The flag is 1 when the group's latest request is after now minus
						// recentLastMins, and 0 otherwise. A day lacking the group gets two empty
						// cells, so with groups DONE and FAILED, a day with only 3 recent DONE
						// requests gives "<date>,3,1,,".
						if ((rs.MaxRequestDate != null) && rs.MaxRequestDate.after(recentDate0)) {
							isRecent = "1";
						}
						result.append(isRecent);
					} else {
						result.append(",");
					}
				}
				result.append("\r\n");
			}

			// Return the result
			return result.toString();

		} finally {
			DbManager.freeDbConnection(con);
		}

	}
}
