package au.com.dranedex.Pdr.Loader.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebContent.MediaType;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

import java.sql.Connection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebPath("/api/data_interchange/manifest/status")
public class WebAPIDataInterchangeManifestStatus  {
	private static Logger logger = LoggerFactory.getLogger(WebAPIDataInterchangeManifestStatus.class );
	public Map<String, String> Params;
	
	@WebGET(Action=AuthorisationActionEnum.READ)
	@WebContent(MediaType.APPLICATION_JSON)
	public String getStatus() throws Exception {
		String sResult = null;
		Connection con = null;
		try {
			con = DbManager.getDbConnection();
			if (Params == null)
				throw new Exception("Missing parameter report");
			String sReport = Params.get("report");
			if (Util.isBlank(sReport))
				throw new Exception("Missing parameter report");
			if (sReport.equalsIgnoreCase("status_count")) {
				sResult = (new getDIManifestStatusCount()).loadData(con);
			}
			else if (sReport.equalsIgnoreCase("status_by_file_count")) {
				sResult = (new getDIManifestStatusByFileCount()).loadData(con,Params);
			}
			else if (sReport.equalsIgnoreCase("missing_recent")) {
				sResult = (new getDIManifestMissingRecent()).loadData(con);
			}
			else if (sReport.equalsIgnoreCase("most_requested")) {
				sResult = (new getDIManifestMostRequested()).loadData(con);
			}
			else if (sReport.equalsIgnoreCase("most_rejected")) {
				sResult = (new getDIManifestMostRejected()).loadData(con);
			}
		} finally {
			DbManager.freeDbConnection(con);
		}
		return sResult;
	}
}
