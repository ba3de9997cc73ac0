package au.com.dranedex.Pdr.Monitor.API;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Helper object for performance data web APIs.
 */
public class PerformanceHelper 
{
  private static Logger logger = LoggerFactory.getLogger(PerformanceHelper.class);

  public static final int MAX_JOB_DURATION_DAYS = 1;
  public Date startDateTime;
  public Date endDateTime;
  /**
   * This is parsed from clickDate, but the shown code does not use it.
   */
  public Date clickDateTime;
  public int reportingInterval;  
  public int chartScale = 1;
  public int chartScale2 = 1;
  public List<String> fileIDList;
  public String filename;
  public boolean aggregatedData = false;
  public boolean forceRawData;

  // *************************************************************************
  //
  //                 P U B L I C   M E T H O D S
  //
  // *************************************************************************
  
  /**
   *  Captures the query parameters, all optional:
   *  startDate - Start date for query (dd/MM/yyyy).
   *  endDate - End date for query (dd/MM/yyyy).
   *  clickDate - Selected date and time (dd/MM/yyyy HH:mm:ss).
   *  chartScale, chartScale2 - Chart scales, default = 1.
   *  reportingInterval - Reporting interval to aggregate records to in minutes.
   *  fileIDList - a single or comma separated list of File IDs, may include * wildcards.
   *  rawData - Y to force raw data, default = N.
   *  filename - File name.
   */
  public PerformanceHelper(Map<String,String> queryParams)
  throws Exception
  {
    boolean wildcardsFound = false;
    this.fileIDList = new ArrayList<String>();
    if (queryParams != null)
    {
      String sDate = queryParams.get("startDate");
      if (!Util.isBlank(sDate))
        this.startDateTime = Util.strToDate(sDate, "dd/MM/yyyy");
      sDate = queryParams.get("endDate");
      if (!Util.isBlank(sDate))
      {
        this.endDateTime = Util.strToDate(sDate, "dd/MM/yyyy");
        // Treat end date as end of day, +1 to change to start of following day.
        this.endDateTime = Util.dateOffset(this.endDateTime, 1, Calendar.DATE);
      }
      sDate = queryParams.get("clickDate");
      if (!Util.isBlank(sDate))
        this.clickDateTime = Util.strToDate(sDate, "dd/MM/yyyy HH:mm:ss");
      sDate = queryParams.get("chartScale");
      if (!Util.isBlank(sDate))
        this.chartScale = Integer.parseInt(sDate);
      sDate = queryParams.get("chartScale2");
      if (!Util.isBlank(sDate))
        this.chartScale2 = Integer.parseInt(sDate);
      sDate = queryParams.get("reportingInterval");
      if (!Util.isBlank(sDate))
        this.reportingInterval = Integer.parseInt(sDate);
      sDate = queryParams.get("fileIDList");
      if (!Util.isBlank(sDate))
      {
        // IDs are upper-cased, and blank entries are dropped, e.g. "a,,b*" gives [A, B*] with
        // wildcards found.
        for (String fileID : sDate.toUpperCase().split(","))
        {
          if (!Util.isBlank(fileID))
          {
            this.fileIDList.add(fileID);
            if (fileID.contains("*"))
              wildcardsFound = true;
          }
        }
      }
      String rawData = queryParams.get("rawData");
      // The parameter counts as N when it is missing or blank.
      forceRawData = Util.isBlank(rawData, "N").equalsIgnoreCase("Y");
      this.filename = queryParams.get("filename");
    } // End of block to read query parameters
    
    // Validate reporting interval.
    if (this.startDateTime != null && this.endDateTime != null)
    {
      // Query date
      long milliseconds = this.endDateTime.getTime() - this.startDateTime.getTime() + (86400L);
      long diff = milliseconds;
      // With the 86400 ms added, a single-day query (dates 1 day apart after the end-day shift) is
      // 1 day, and a 2-day query is 2 days. Both get a 5-minute minimum.
      long diffDays = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
      int minReportingInterval = 0;
      if (diffDays <= 2)
      {
        // Up to 2 days querying. Limit reporting interval output to 5 minutes.
        minReportingInterval = 5; 
      }
      else if (diffDays < 30)
      {
        // Up to a month of querying. Limit reporting interval output to 60 minutes.
        minReportingInterval = 60;
      }
      else
      {
        // 30 days or more of querying. Limit reporting interval output to 1d (1440 minutes).
        minReportingInterval = 1440;
      }
    
      // Check the reporting interval is sufficient for output amount of data
      if (!forceRawData && this.reportingInterval < minReportingInterval)
      {
        Util_Logger.warning(logger, "Limiting reporting output of application performance data detail from " + this.reportingInterval + " to " + minReportingInterval + " minute intervals");
        this.reportingInterval = minReportingInterval;   
      }    
    } // End of if, start and end dates detected
    
    // If raw data forced, do not aggregate data.
    if (forceRawData)
      this.aggregatedData = false;
    else
    {
      // Wildcards or more than 1 ID are not aggregated; intervals over 5 minutes are.
      if (this.fileIDList.size() > 1)
        this.aggregatedData = false;
      else if (wildcardsFound)
        this.aggregatedData = false;
      else if (this.reportingInterval > 5)
      {
        // Aggregation happens only for a single exact ID, or none, with an interval over 5
        // minutes. A 2–29 day query is always bumped to 60 minutes and so is aggregated.
        this.aggregatedData = true;
      }
      else
      {
        // No compelling reason to aggregate data found. Leave false.
        this.aggregatedData = false;
      }
    }
    
  } // End of constructor identifying base parameters.
  
  // *************************************************************************
  //
  //                 P R O T E C T E D   M E T H O D S
  //
  // *************************************************************************

  /**
   * Returns SQL predicate for querying a single value.
   */
  protected static String buildSQLPredicate(String columnName, String singleValue)
  {
    String sqlPredicate = "";
    if (!Util.isBlank(singleValue))
      sqlPredicate = buildSQLPredicate(columnName, new ArrayList<String>(List.of(singleValue)));
    return sqlPredicate;
  }

  /**
   * Returns SQL predicate for querying a list of values, including wildcard characters.
   */
  protected static String buildSQLPredicate(String columnName, List<String> valueList)
  {
    StringBuilder sqlPredicate = new StringBuilder();
    if (valueList != null && valueList.size() > 0)
    {
      StringBuilder inclause = new StringBuilder();
      String delimiter = "";
      for (String ID : valueList)
      {
        // Exact values go in one IN list and wildcard values become LIKE terms, all OR'd together.
        // For example, [A, B*] gives " AND ( COL in ('A') OR COL LIKE 'B%')".
        if (!Util.isBlank(ID) && !ID.contains("*"))
        {
          // If this is the first value for in clause, include in first part of predicate and
          // close it so we can include wildcard queries.
          if (Util.isBlank(delimiter))
          {
            inclause.append(" ");
            inclause.append(columnName);
            inclause.append(" in (");
          }
          else
          {
            inclause.append(delimiter);
          }
          inclause.append("'");
          // Escape quotes in the value.
          inclause.append(ID.replace("'", "''"));
          inclause.append("'");
          delimiter = ",";
        }
      } // Loop over each ID to list
      if (!Util.isBlank(delimiter))
        inclause.append(")");
      // Now check if any wildcards are in the value list. 
      StringBuilder wcCriteria = new StringBuilder();
      delimiter = "";
      for (String ID : valueList)
      {
        if (!Util.isBlank(ID) && ID.contains("*"))
        {
          wcCriteria.append(delimiter); 
          wcCriteria.append(" ");
          wcCriteria.append(columnName);
          wcCriteria.append(" LIKE '");
          wcCriteria.append(ID.replace('*', '%').replace("'", "''"));
          wcCriteria.append("'");
          delimiter = " OR ";
        } // End of if, value list looks to include wildcards
      } // Loop over each ID in array list
      
      // Merge standard column matching criteria and wildcard matching predicates
      StringBuilder mainCriteria = new StringBuilder();
      mainCriteria.append(inclause);
      if (wcCriteria.length() > 0)
      {
        // n wildcards matching criteria found.
        if (mainCriteria.length() > 0)
          mainCriteria.append(" OR ");
        mainCriteria.append(wcCriteria);
      }      
      // An empty or all-blank list returns "", so the caller's query is left unfiltered.
      if (mainCriteria.length() > 0)
      {
        sqlPredicate.append(" AND (");
        sqlPredicate.append(mainCriteria);
        sqlPredicate.append(")");
      }
    }
    
    return sqlPredicate.toString();
  }
  
}
