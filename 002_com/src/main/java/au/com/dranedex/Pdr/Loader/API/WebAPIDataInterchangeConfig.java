/*
 * Serves replication configuration over the web. A GET returns report type or record statuses as
 * JSON, built by DataInterchangeHelper from the shared configuration. A POST takes a JSON set of
 * report and record configurations, saves each through the configuration manager and then marks
 * its cache expired. Params carries the request's query values for the GET.
 */
package au.com.dranedex.Pdr.Loader.API;

import au.com.dranedex.Pdr.Loader.Config.pdrConfig;
import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecord;
import au.com.dranedex.Pdr.Loader.Config.pdrReportTypeConfig;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebContent.MediaType;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** This class serves the replication web service API. It allows retrieve
 * current replication status and update report and record configuration.
 *
 */
@WebPath("/api/data_interchange/config")
public class WebAPIDataInterchangeConfig  {
	public Map<String, String> Params;
	
	private String generateReportStatus() {
		List<pdrReportTypeConfigStatus> list = DataInterchangeHelper.populateReportStatus(pdrConfigManager.getInstance().getConfig().getReportTypeConfig().values());
		ReportSet set = new ReportSet();
		set.reports = new ArrayList<pdrReportTypeConfigStatus>(list);
		return JsonUtilities.toJson(set);
	}

	private String generateRecordStatus() {
		pdrConfig cfg = pdrConfigManager.getInstance().getConfig();
		List<pdrReportRecord> recs = new ArrayList<pdrReportRecord>();
		Map<String,Map<String,pdrReportRecord>> recordCfg = cfg.getReportRecordConfig();
		// The record configuration is nested by key and then by version. Every record of every
		// version is flattened into one list before statuses are built.
		for (String sKey:recordCfg.keySet()){
			Map<String,pdrReportRecord> map = recordCfg.get(sKey);
			for (String sVer: map.keySet()) {
				recs.add(map.get(sVer));
			}
		}
		RecordSet set = new RecordSet();
		set.records = DataInterchangeHelper.populateRecordStatus(recs);
		// The list is sorted by destination table because the helper's output keeps the flattened
		// map order.
		set.records.sort((a, b) -> a.getDestinationTable().compareTo(b.getDestinationTable()));
		return JsonUtilities.toJson(set);
	}
	
	@WebGET(Action=AuthorisationActionEnum.READ) 
	@WebContent(MediaType.APPLICATION_JSON)
	public String getStatus() throws Exception {
		String sResult = null;
		if (Params!= null) {
			String type = Params.get("type");
			// The type must be report or record, in any case. A blank, other or absent value
			// raises an exception instead of returning.
			if (Util.isBlank(type)) throw new Exception("Detected empty parameter type");
			if (type.equalsIgnoreCase("report")) {
				sResult = generateReportStatus();
			}
			else if (type.equalsIgnoreCase("record")) {
				sResult = generateRecordStatus();
			}
			else 
				throw new Exception("Invalid type parameter value detected, " + type );
		} 
		else 
			throw new Exception("Missing type parameter from URL");
		return sResult;
	}
	
	@WebPOST(Action=AuthorisationActionEnum.WRITE) 
	@WebContent(MediaType.TEXT_XML)
	public String updateReportTypeConfig(@WebParam(source = "_body", mandatory = true, validatorParam = WebParamValidationEnum.PASSTHROUGH) String data) throws Exception {
		String result = null;
		if (Util.isBlank(data))
			throw new Exception("Detected empty POST data");
		UpdateSet objSet = JsonUtilities.fromJson(data, UpdateSet.class);
		
		pdrConfigManager configMgr = pdrConfigManager.getInstance();
		for (pdrReportTypeConfig pdrCfg:objSet.Reports)
			configMgr.saveReportTypeConfig(pdrCfg);
		// Reports are saved before records. The report type passed with each record is set only
		// when exactly one report was sent; with zero or two reports it is null.
		String reportType = (objSet.Reports.size() == 1)?objSet.Reports.get(0).getReportType():null;
		
		// Save report records, passing the report type when a single report is updated
		for (pdrReportRecord pdrRec:objSet.Records) {
			// Skip <NEW> placeholder records
			if (!Util.noNull(pdrRec.getDestinationTable()).equalsIgnoreCase("<NEW>"))
				configMgr.saveReportRecordConfig(reportType, pdrRec);
		}
		// The cache is marked expired only after every save has completed, so an exception from
		// any save leaves the flag unset.
		configMgr.setCacheExpired(true);
		// The counts include skipped <NEW> records: three records with one placeholder still
		// report 3.
		result = "Updated replication configuration for " + objSet.Reports.size() + " reports and " + objSet.Records.size() + " records";
		return result;
	}
}
