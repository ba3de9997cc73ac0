/*
 * Serves the log messages of one system, application and instance as JSON over a date range. It
 * gets the instance's monitor sources from the config manager and builds a select on
 * PDR_MONITOR_LOG_MESSAGES with their IDs and the range. It runs the select on a pooled connection
 * and wraps the rows in a Monitor object for serialisation. The range defaults to today and can be
 * overridden by the startDate and endDate query parameters.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Common.Monitor.pdrLoggerRec;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;

import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

@WebPath("/api/system/${system}/${application}/${instanceId}/logger")
public class WebAPIApplicationLogger 
{
  // Auto-populated by the API framework.
  @SuppressWarnings("unused")
  public Map<String,String> Params;

  @WebGET(AuthContext="system",Action=AuthorisationActionEnum.READ)
  @WebContent(WebContent.MediaType.APPLICATION_JSON)
  public String getStatus(@WebParam(source = "system", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String system, @WebParam(source = "application", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String application, @WebParam(source = "instanceId", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String instanceId)
  throws Exception
  {
    List<pdrLoggerRec> results = null;
    Monitor retVal = null;
    
    // Determine start and end date.
    Date startDateTime = Util.dateTruncateTime(new Date());
    // By default the window runs from midnight today to midnight tomorrow, so a request at 14:00
    // covers the whole current day.
    Date endDateTime = Util.dateOffset(startDateTime, 1, Calendar.DATE);      
    // Params is filled by the framework; when it is null the default window is kept. Each bound is
    // overridden on its own, so giving only startDate keeps the end at midnight tomorrow.
    if (this.Params != null)
    {
      String sDate = this.Params.get("startDate");
      if (!Util.isBlank(sDate))
        startDateTime = Util.strToDate(sDate, "dd/MM/yyyy");
      sDate = this.Params.get("endDate");
      if (!Util.isBlank(sDate))
      {
        // An endDate of day D becomes midnight at the start of day D+1, so all of day D is
        // included.
        endDateTime = Util.strToDate(sDate, "dd/MM/yyyy");
        // Treat end date as end of day, +1 to change to start of following day.
        endDateTime = Util.dateOffset(endDateTime, 1, Calendar.DATE);
      }
    }
    DbHandler dbHandler = DbManager.getDbHandler();
    
    // Get monitor source IDs associated with system, app and instance.
    List<pdrMonitorSource> sources = pdrMonitorConfigManager.getInstance().getSources(system, application, instanceId);
    StringBuilder sql = new StringBuilder();
    sql.append("select * from PDR_MONITOR_LOG_MESSAGES");
    sql.append(" where PDR_MONITOR_ID in (");
    String delimiter = "";      
    // Monitor IDs are appended unquoted and comma-separated, so for sources 3 and 7 the clause
    // reads in (3,7).
    for (pdrMonitorSource s : sources)
    {
      sql.append(delimiter);
      sql.append(s.pdr_monitor_id);
      delimiter = ",";
    }      
    sql.append(") and EVENT_DATE BETWEEN ");
    sql.append(dbHandler.getSqlDate(startDateTime));
    sql.append(" AND ");
    sql.append(dbHandler.getSqlDate(endDateTime));
    // Newest events come first.
    sql.append(" order by EVENT_DATE DESC");
    Connection conn = null;
    try
    {
      conn = DbManager.getDbConnection();
      // Execute query and store results.
      results = DbManager.selectObjects(conn, pdrLoggerRec.class, null, "PDR_MONITOR_LOG_MESSAGES", sql.toString());
      retVal = new Monitor();
      retVal.logs = results;
    }
    finally
    {
      // Runs even when the query throws, and the exception then propagates to the caller.
      DbManager.freeDbConnection(conn);
    } 
    return JsonUtilities.toJson(retVal);
  }
}
