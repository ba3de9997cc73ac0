package au.com.dranedex.Pdr.Loader.API;

import au.com.dranedex.Pdr.Loader.Recovery.pdrRecoveryManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebContent.MediaType;
import au.com.dorrodor.Common.Web.WebHelper;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebPath("/api/data_interchange/control")
public class WebAPIDataInterchangeControl  {
	private static Logger logger = LoggerFactory.getLogger(WebAPIDataInterchangeControl.class );

	@WebPOST(Action=AuthorisationActionEnum.WRITE)
	@WebContent(MediaType.TEXT_XML)
	public String updateReportTypeConfig(@WebParam(source = "_body", mandatory = true, validatorParam = WebParamValidationEnum.PASSTHROUGH) String data) throws Exception {
		String sResult = null;
		if (Util.isBlank(data)) throw new Exception("Detected empty POST data");

		Map<String,String> params = WebHelper.queryStringToMap(data);
		if (params != null) {
			String sAction = params.get("action");
			if (Util.isBlank(sAction)) throw new Exception("Missing action parameter");
			if (sAction.equalsIgnoreCase("support_dump")) {
				pdrRecoveryManager.getInstance().setConfigDump(true);				
				sResult = "Successfully submitted request to generate support dump file";
			}
			else if (sAction.equalsIgnoreCase("force_reconciliation")) {
				pdrRecoveryManager.getInstance().forceReconciliation();				
				// The process interval is divided by 60 to give minutes; for example, 300 becomes
				// 5 mins. Integer division drops any remainder.
				sResult = "Successfully submitted request to force reconciliation. This will be reconciled in " + pdrRecoveryManager.getInstance().getReconciliationThread().getProcessinterval() / 60 + " mins.";
			}
			else if (sAction.equalsIgnoreCase("rerequest")) {
				// Dates must use the dd/MM/yyyy HH:mm:ss format.
				Date dtFrom = Util.strToDate(params.get("start_date"), "dd/MM/yyyy HH:mm:ss");
				Date dtTo = Util.strToDate(params.get("end_date"), "dd/MM/yyyy HH:mm:ss");
				String sReportTypeList = params.get("report_type");
				String sTableName = params.get("data_model_table");
				int iResult = pdrRecoveryManager.getInstance().reRequestReports(dtFrom, dtTo,sReportTypeList,sTableName);
				if (iResult == 0)
					sResult = "No Data to re-request";
				else	
					sResult = "Successfully re-requested " + iResult + " reports";
			}
			else if (sAction.equalsIgnoreCase("retry_abandoned")) {
				Date dtFrom = Util.strToDate(params.get("start_date"), "dd/MM/yyyy HH:mm:ss");
				Date dtTo = Util.strToDate(params.get("end_date"), "dd/MM/yyyy HH:mm:ss");
				String sReportID = params.get("file_id"); 
				int iResult = pdrRecoveryManager.getInstance().retryAbandonedReports(dtFrom, dtTo,sReportID);
				sReportID = Util.noNull(sReportID);
				// Long file ids are cut to 20 characters plus "..." in the message only. The full
				// id has already been passed to the retry.
				if (sReportID.length() > 20) sReportID = sReportID.substring(0, 20) + "...";
				if (iResult == 0)
					sResult = "No ABANDONED [" + sReportID + "] reports found";
				else	
					sResult = "Successfully updated " + iResult + " ABANDONED [" + sReportID + "] reports for rerequest";
			}
			else if (sAction.equalsIgnoreCase("reset_point_in_time")) {
				String sMarket = params.get("market_id");
				Date dtPointInTime = Util.strToDate(params.get("point_in_time"), "dd/MM/yyyy HH:mm:ss");
				pdrRecoveryManager.getInstance().resetReconciliationPointInTime(sMarket, dtPointInTime);				
				sResult = "Successfully reset reconciliation point in time for " + sMarket + " to " + Util.dateToStr(dtPointInTime, "dd/MM/yyyy HH:mm:ss");
			}
			else 
				throw new Exception("Unknown action parameter");
		}
		else 
			throw new Exception("Missing post data");
		
		return sResult;
	}
}
