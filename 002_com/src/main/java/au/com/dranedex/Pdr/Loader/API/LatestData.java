/*
 * Holds a table, its date column and that column's latest value.
 */
package au.com.dranedex.Pdr.Loader.API;

import java.util.Date;

class LatestData {
	public String DataModelTable;
	public String ColumnName;
	public Date MaxDate;
}
