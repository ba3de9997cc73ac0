/*
 * Counts PDR_REQUEST_LOG rows per rounded request time and per group expression within a date
 * range, with optional lists of request types and statuses. loadData stores the rounding width in
 * a field before running the query, and loadFromRset reads that field while mapping each row, so
 * the two share state. It returns diRequestReq objects rather than JSON.
 */
package au.com.dranedex.Pdr.Loader.API;

import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbTableReader;
import au.com.dorrodor.Common.Java.Util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

class getDIRequestLoad implements DbTableReader {
	
	/**
	 * Set by loadData and read by loadFromRset during the select, so it always reflects the most
	 * recent loadData call.
	 */
	private int itsMinutesRoundedUpTo;
	
	@Override
	public diRequestReq loadFromRset(ResultSet aRset) throws SQLException 
	{
		diRequestReq data = new diRequestReq();
		// With a 1440-minute bucket, the date read back is moved one day earlier before it is
		// returned.
		data.RequestDate = DbManager.readDate(aRset,"REQ_DATE");
		// Special Case (if parameter Minute = 1440), subtract a day
		if(itsMinutesRoundedUpTo == 1440)
			data.RequestDate = Util.dateOffset(data.RequestDate, -1, Calendar.DAY_OF_MONTH);
		data.ReqGroup = aRset.getString("REQ_GROUP");
		data.ReqCount = aRset.getInt("REQ_COUNT");
		// The real latest request time in the bucket, as opposed to the rounded label.
		data.MaxRequestDate = DbManager.readDate(aRset,"REQ_MAX_DATE");
		return data;
	}
	
	/**
	 * aRequestGroup is appended as raw SQL in the select, group by and order by; BETWEEN includes
	 * both the start and end dates.
	 */
	public List<diRequestReq> loadData(Connection dbc
								,Date aStartDate
								,Date aEndDate
								,String aStatus
								,String aRequestType
								,String aRequestGroup
								,int aMinuteRoundedUpTo
								) throws Exception
	{
		itsMinutesRoundedUpTo = aMinuteRoundedUpTo;
		
        DbHandler dbHandler = DbManager.getDbHandler();
        String dbSchema = pdrConfigManager.getInstance().getDefaultManagementSchema();
		
		StringBuilder aQuery = new StringBuilder();
		aQuery.append("select ");
		// The same rounding expression appears in group by and order by, so the grouping key
		// matches the selected REQ_DATE.
		aQuery.append(dbHandler.getSqlDateRoundUp("REQUEST_DATE",aMinuteRoundedUpTo));
		aQuery.append(" as REQ_DATE,");
		aQuery.append(aRequestGroup);
		aQuery.append(" as REQ_GROUP ");
		aQuery.append(" ,COUNT(1) as REQ_COUNT ");
		aQuery.append(" ,MAX(REQUEST_DATE) as REQ_MAX_DATE ");
		aQuery.append(" from ");
        aQuery.append(dbHandler.getTableReference(dbSchema,"PDR_REQUEST_LOG"));
		aQuery.append(" where ");
		aQuery.append("REQUEST_DATE BETWEEN ");
		aQuery.append(dbHandler.getSqlDate(aStartDate));
		aQuery.append(" and ");
		aQuery.append(dbHandler.getSqlDate(aEndDate));
		
		String [] codes;
		// Request Type Criteria
		if(!Util.isBlank(aRequestType))
		{
			// Comma-separated codes are trimmed, upper-cased and quote-doubled, and blank entries
			// are skipped: " a, ,b" becomes 'A','B'; if every entry is blank, no clause is added.
			codes = Util.getColumns(aRequestType, ',');
			if(codes != null)
			{
				String vals = "";
				for(String act : codes)
				{
					if(!Util.isBlank(act))
					{
						if(vals.length()>0)
							vals += ",";
						vals += "'"+act.toUpperCase().trim().replace("'", "''")+"'";
					}
				}
				if(vals.length()>0)
				{
					aQuery.append(" AND ");
					aQuery.append("REQUEST_TYPE");
					aQuery.append(" IN (");
					aQuery.append(vals);
					aQuery.append(")");
				}
			}
		}
		// Status Criteria
		if(!Util.isBlank(aStatus))
		{
			// Status codes go through the same splitting and escaping as the request types above.
			codes = Util.getColumns(aStatus, ',');
			if(codes != null)
			{
				String vals = "";
				for(String act : codes)
				{
					if(!Util.isBlank(act))
					{
						if(vals.length()>0)
							vals += ",";
						vals += "'"+act.toUpperCase().trim().replace("'", "''")+"'";
					}
				}
				if(vals.length()>0)
				{
					aQuery.append(" AND ");
					aQuery.append("STATUS");
					aQuery.append(" IN (");
					aQuery.append(vals);
					aQuery.append(")");
				}
			}
		}
		aQuery.append(" group by ");
		aQuery.append(dbHandler.getSqlDateRoundUp("REQUEST_DATE",aMinuteRoundedUpTo));
		aQuery.append(",");
		aQuery.append(aRequestGroup);
		aQuery.append(" order by ");
		aQuery.append(dbHandler.getSqlDateRoundUp("REQUEST_DATE",aMinuteRoundedUpTo));
		aQuery.append(",");
		aQuery.append(aRequestGroup);

		// Each row is mapped by loadFromRset, which needs itsMinutesRoundedUpTo, already set at
		// the start of this method.
		return DbManager.selectObjects(dbc, aQuery.toString(),this::loadFromRset);
	}	
}
