/*
 * Holds one report's load settings, filled either from a database row by loadProperties or from
 * XML through the XStream aliases, and owns the list of column mappings for that report. Integer
 * flag fields match the database columns and are exposed as booleans through Util conversions.
 * Mappings are added with addColumn or swapped in whole with setColumnMapping, then read back by
 * index or as the live list.
 */
package au.com.dranedex.Pdr.Loader.Config;

import au.com.dorrodor.Common.Java.Util;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@XStreamAlias("Report")
public class pdrReportRecord implements Cloneable, Serializable {
	
	/**
	 * Stored as the sub type when REPORT_SUB_TYPE is blank, passed as the fallback to Util.isBlank
	 * in loadProperties.
	 */
	public static final String NULL_REPORT_SUB_TYPE = "NULL";
	public static final String NEW_TABLE = "<NEW>";

	@SuppressWarnings("unused")
	private String ReportName;
	@SuppressWarnings("unused")
	private String ReportSubType;
	@SuppressWarnings("unused")
    private int Version;
	private String DestinationSchema;
	private String DestinationTable;
	@SuppressWarnings("unused")
    private String TransactionType;
	@SuppressWarnings("unused")
    private int IsActive;
	@SuppressWarnings("unused")
    private String RowFilterType;
	@SuppressWarnings("unused")
    private String RowFilterType2;
    /**
     * Transient, so Java serialization does not write the mappings and XStream skips the field by
     * default; the list is filled at runtime through addColumn or setColumnMapping.
     */
    @SuppressWarnings("serial")
    private transient List<pdrReportRecordMapping> ColumnMappings = new ArrayList<pdrReportRecordMapping>();

	/**
	 * Read from the database but left out of the XML form.
	 */
	@SuppressWarnings("unused")
    @XStreamOmitField
    private int IsNew;
    
    @SuppressWarnings("unused")
	@XStreamAlias("Param1")
	private String RowFilterParam1;
    @SuppressWarnings("unused")
	@XStreamAlias("Param2")
	private String RowFilterParam2;
    
    
	@Override
	public Object clone() {
		pdrReportRecord retval = null;
		try {
			retval = (pdrReportRecord)super.clone();
		} catch(CloneNotSupportedException e) {}
		
		return retval;
	}
	
	public String getReportName() {
    	return ReportName;
    }
    public void setReportName(String _ReportName) {
    	this.ReportName = _ReportName;
    }
	public String getReportSubType() {
    	return ReportSubType;
    }
    public void setReportSubType(String _ReportSubType) {
    	this.ReportSubType = _ReportSubType;
    }
	
	public int getVersion() {
    	return Version;
    }
    public void setVersion(int _Version) {
    	this.Version = _Version;
    }
	
	public String getDestinationSchema() {
    	return DestinationSchema;
    }
    public void setDestinationSchema(String _DestinationSchema) {
    	this.DestinationSchema = _DestinationSchema;
    }
	
	public String getDestinationTable() {
    	return DestinationTable;
    }
    public void setDestinationTable(String _DestinationTable) {
    	this.DestinationTable = _DestinationTable;
    }
	
	/**
	 * Returns the two filter types in order, skipping any that Util.isBlank reports blank, so the
	 * list has zero, one or two entries; RowFilterType set with RowFilterType2 blank gives a
	 * one-element list.
	 */
	public List<String> getRowFilterClass() {
		List<String> filterTypes = new ArrayList<String>();
		if (!Util.isBlank(RowFilterType))
			filterTypes.add(RowFilterType);
		if (!Util.isBlank(RowFilterType2))
			filterTypes.add(RowFilterType2);

		return filterTypes;
	}

	public String getTransactionType() {
    	return TransactionType;
    }
    public void setTransactionType(String _TransactionType) {
    	this.TransactionType = _TransactionType;
    }	

    
    public boolean getIsActive(){
    	return Util.intToBoolean(IsActive);
    }
    public void setIsActive(boolean _IsActive) {
    	this.IsActive = Util.booleanToInt(_IsActive);
    }
	
    public boolean getIsNew(){
    	return Util.intToBoolean(IsNew);
    }
    public void setIsNew(boolean _IsNew) {
    	this.IsNew = Util.booleanToInt(_IsNew);
    }

    public String getRowFilterParameter1() {
    	return RowFilterParam1;
    }
    public void setRowFilterParameter1(String _RowFilterParameter1) {
    	this.RowFilterParam1 = _RowFilterParameter1;
    }

    public String getRowFilterParameter2() {
    	return RowFilterParam2;
    }
    public void setRowFilterParameter2(String _RowFilterParameter2) {
    	this.RowFilterParam2 = _RowFilterParameter2;
    }

    public int getNoColumns() {
    	return ColumnMappings.size();
    }
    
    public void addColumn(pdrReportRecordMapping value) {
    	ColumnMappings.add(value);
    }
   
    /**
     * The index is zero-based; anything outside 0 to getNoColumns()-1 throws
     * IndexOutOfBoundsException from the list.
     */
    public pdrReportRecordMapping getColumn(int index) {
    	return ColumnMappings.get(index);
    }
    
    /**
     * Returns the live list, not a copy, so changes made through it change this record.
     */
    public List<pdrReportRecordMapping> getColumnMapping() {
    	return ColumnMappings;
    }
    /**
     * The list must not be null, since getNoColumns, addColumn and getColumn use it directly.
     */
    public void setColumnMapping(List<pdrReportRecordMapping> _ColumnMapping) {
    	this.ColumnMappings = _ColumnMapping;
    }

	/**
	 * Named reads throw SQLException if a column is absent, and getInt returns 0 for SQL NULL, so
	 * a NULL IS_ACTIVE or IS_NEW becomes 0; column mappings are not touched here.
	 */
	public void loadProperties(ResultSet resultSet) throws SQLException {
		DestinationSchema = resultSet.getString("DESTINATION_SCHEMA");
		DestinationTable = resultSet.getString("DESTINATION_TABLE");
		TransactionType = resultSet.getString("TRANSACTION_TYPE");
		IsActive = resultSet.getInt("IS_ACTIVE");
		RowFilterType = resultSet.getString("ROW_FILTER_TYPE");
		RowFilterType2 = resultSet.getString("ROW_FILTER_TYPE_2");
		ReportName = resultSet.getString("REPORT_NAME");
		ReportSubType = Util.isBlank(resultSet.getString("REPORT_SUB_TYPE"), NULL_REPORT_SUB_TYPE);
		Version = resultSet.getInt("VERSION");
		IsNew = resultSet.getInt("IS_NEW");

		/* row filter columns may not be present, so scan metadata */
		ResultSetMetaData meta = resultSet.getMetaData();
		int columns = meta.getColumnCount();
		// JDBC columns are numbered from 1 and names match case-insensitively; if a parameter
		// column is absent the field keeps its earlier value.
		for (int i = 1; i <= columns; i++)
		{
			if (meta.getColumnName(i).equalsIgnoreCase("ROW_FILTER_PARAM1"))
				RowFilterParam1 = resultSet.getString(i);
			else if (meta.getColumnName(i).equalsIgnoreCase("ROW_FILTER_PARAM2"))
				RowFilterParam2 = resultSet.getString(i);
		}
	}

}
