package au.com.dranedex.Pdr.Loader.RowFilters;

//Stores the specification for one row filter criteria, used by
// pdrRowFilterDataRows
public class pdrRowFilterDataRowElement {
	/**
	 * Fields are filled from PDR_DATA_FILTER_CONFIG rows; ColumnIdx is set later from the data
	 * columns.
	 */
	public String ColumnName;
	public String Operator;
	public String FilterValue;
	public int ColumnIdx;
}
