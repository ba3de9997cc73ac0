/*
 * Builds and runs the batched insert and update statements that load parsed data rows into a
 * destination table, as described by a report record and its column mappings. The create methods
 * write the SQL text once. Each mapping's transform supplies either an inline SQL expression
 * (computed columns) or a bind placeholder, and each placeholder's parameter type is stored by its
 * 1-based position. The apply methods then bind one data row in that same position order and add
 * it to the batch, and the execute methods run and clear the batch. Key columns come from database
 * metadata, and subclasses can change duplicate handling and cleanup through the hook methods at
 * the end.
 */
package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbHandlerField;
import au.com.dorrodor.Common.Database.DbHandlerMetadataManager;
import au.com.dorrodor.Common.Database.DbPreparedStatementParam;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecord;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dranedex.Pdr.Loader.RowFilters.pdrRowFilterInt;
import au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxInt;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderSQLBuilderStandard implements pdrLoaderSQLBuilderInt {
	/** logger configuration information. */
	private static Logger logger=LoggerFactory.getLogger(pdrLoaderSQLBuilderStandard.class);
	/**
	 * Insert statement built by createPreparedStatementInsert; null before that and after
	 * initBatch.
	 */
	private PreparedStatement itsPstmtIns=null;
	/**
	 * Maps each 1-based parameter position to the type code returned with its placeholder, so
	 * binding uses the same type that was chosen when the SQL was built.
	 */
	private Map<Integer,Integer>itsPstmtInsMetaData=null;
	private PreparedStatement itsPstmtUpd=null;
	private Map<Integer,Integer>itsPstmtUpdMetaData=null;
	/**
	 * For each primary key column, in metadata order, the position of its mapping in the record
	 * mappings list. Both create methods overwrite it, and both apply methods read it.
	 */
	protected int itsPkIndex[];
	/**
	 * True when the insert carries a second copy of the key values after the column values. It is
	 * forced false when the table has no primary key.
	 */
	private boolean itsInsertCheckForExistanceHasParams;
	/**
	 * Only stored and returned here; the default cleanup hooks do not read it.
	 */
	private int itsPeriodicCleanupMaxAgeMins;
	
	public String getID() {return("DEFAULT");}

	/**
	 * Matches destination columns without regard to case and does not stop at the first hit, so a
	 * duplicate gives the last position. For example, mappings [ID, NAME, id] looked up with "ID"
	 * return 2. Returns -1 when nothing matches or every destination is null.
	 */
	protected int getDestColumnIndex(String theColumnName, List<pdrReportRecordMapping> theRecordMappings) {
		int rtnV=-1;
		for (int i=0;i<theRecordMappings.size();i++) {
			pdrReportRecordMapping pdrmap = theRecordMappings.get(i);
			if (pdrmap.getDestinationColumn()!=null && pdrmap.getDestinationColumn().equalsIgnoreCase(theColumnName)) rtnV=i;
		}
		return(rtnV);
	}

	/**
	 * Produces one bind value by passing the mapping's source column number, the whole row and the
	 * destination name to its transform. With no transform it logs and returns null.
	 */
	protected String getColumnData(pdrReportRecordMapping pdrmap,String thePdrDataRow[],Connection conn,DbHandler theDb,pdrLoaderTask theTask) throws ApplicationException {
		String rtnV=null;
		pdrFieldTxInt pdrtx=pdrmap.getTransform();
		if (pdrtx==null) {
			Util_Logger.error(logger,"Detected invalid transform handler "+pdrmap.getTransform(),null);
		} else {
			rtnV=pdrtx.getTransform(pdrmap.getCsvFileColumnNo(),thePdrDataRow,pdrmap.getDestinationColumn(),conn,theDb,theTask);
		}
		
		return rtnV;
	}

	/**
	 * Chooses one of three insert shapes. With no key, or with a non-blank duplicate suffix from a
	 * subclass, it writes a plain values list. Otherwise it writes a select list guarded by a
	 * key-existence check, so an existing row is skipped instead of inserted. Example with key ID
	 * and mappings ID, NAME, using plain ? placeholders and no exists preference: "insert into T
	 * (ID,NAME) select ?,?  from T where ID = ? having count(1) = 0".
	 */
	@SuppressFBWarnings(value="SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING",justification="Dynamic SQL is a necessity for functionality. All parameters used bind variables. No material SQL injection risk")
	public void createPreparedStatementInsert(Connection conn,DbHandler theDb,pdrLoaderTask theTask,pdrReportRecord theReportRecord,pdrRowFilterInt theRowFilter[],List<pdrReportRecordMapping>theRecordMappings) throws Exception  {
		// Rebuilt on each call so positions from an earlier statement cannot leak into this one.
		itsPstmtInsMetaData=new HashMap<Integer,Integer>();
		int pstmtIndex=1;
		// The subclass decides whether its duplicate suffix adds key parameters. With no key there
		// is no check at all, so the next line clears the flag.
		itsInsertCheckForExistanceHasParams=getInsertOnDuplicatePostValuesHasParams();
		List<String>pkList=DbHandlerMetadataManager.getInstance().getMetadata(conn,theDb,theReportRecord.getDestinationSchema(), theReportRecord.getDestinationTable()).getPkList();
		boolean pkExists=pkList.size()>0?true:false;
		if (!pkExists) itsInsertCheckForExistanceHasParams=false;
		StringBuilder sb=new StringBuilder("");
		sb.append("insert into ");
		if (!Util.isBlank(theReportRecord.getDestinationSchema())) sb.append(theReportRecord.getDestinationSchema()+".");
		sb.append(theReportRecord.getDestinationTable());
		sb.append(" (");
		String colSEP="";
		for (int i=0;i<theRecordMappings.size();i++) {
			pdrReportRecordMapping pdrmap = theRecordMappings.get(i);
			sb.append(colSEP);
			sb.append(pdrmap.getDestinationColumn());
			colSEP=",";
		}
		// Both conditions call the same hook, so the "values" opener here and the suffix branch
		// further down always agree.
		if (!pkExists || !Util.isBlank(getInsertOnDuplicatePostValues(pkList))) {
			sb.append(") values (");
		} else {
			sb.append(") select ");
		}
		String sep="";
		for (int i=0;i<theRecordMappings.size();i++) {
			pdrReportRecordMapping pdrmap = theRecordMappings.get(i);
			DbHandlerField dbhf=pdrmap.getDbField();
			sb.append(sep);
			pdrFieldTxInt pdrtx=pdrmap.getTransform();
			if (pdrtx==null) {
				Util_Logger.error(logger,"Detected invalid transform handler "+pdrmap.getTransform(),null);
			} else {
				// A computed column is given as SQL text with no row (column -1, null row). It
				// takes no parameter position, so pstmtIndex advances only for bound columns.
				if (pdrmap.getIsComputed()) {
					sb.append(pdrtx.getTransform(-1,null,pdrmap.getDestinationColumn(),conn,theDb,theTask));
				} else {
					// Bound columns use the transform's insert-specific placeholder text, which
					// may wrap the bind marker in a conversion.
					DbPreparedStatementParam pt=pdrtx.getSqlPreparedStatementInsertFormat(theDb,dbhf);	
					sb.append(pt.getSQL());
					itsPstmtInsMetaData.put(pstmtIndex,pt.getParamType());
					pstmtIndex++;
				}
			}
			sep=",";
		}
		if (pkExists) {
			if (Util.isBlank(getInsertOnDuplicatePostValues(pkList))) {
				//Check for existence and perform insert only if record is not existing.
				sb.append(" ");
				// With the exists preference, the select list is followed by the handler's
				// getNoTable text and a "where not exists (select 1 from T where ...)" subquery.
				// Otherwise the select reads the destination table itself, and "having count(1) =
				// 0" yields a row only when no key matches.
				if (theDb.getPreferExistsStatement()) {
					sb.append(theDb.getNoTable());
					sb.append(" where not exists (");
					sb.append("select 1 "); 
				}
				sb.append(" from ");
				if (!Util.isBlank(theReportRecord.getDestinationSchema())) sb.append(theReportRecord.getDestinationSchema()+".");
				sb.append(theReportRecord.getDestinationTable());
				sb.append(" where ");
				String pksep="";
				itsPkIndex=new int[pkList.size()];
				for (int i=0;i<pkList.size();i++) {
					String pkCol=pkList.get(i);
					// The key positions are saved so applyInsertParameters can bind the key values
					// a second time from the same row.
					itsPkIndex[i]=getDestColumnIndex(pkCol,theRecordMappings);
					if (itsPkIndex[i]<0) Util_Logger.error(logger,"Unable to find index for primary key column "+pkCol+" in "+theReportRecord.getDestinationTable(),null);
					pdrReportRecordMapping pdrmap = theRecordMappings.get(itsPkIndex[i]);
					DbHandlerField dbhf=pdrmap.getDbField();
					sb.append(pksep);
					sb.append(pdrmap.getDestinationColumn());
					sb.append(" = ");
					if (pdrmap.getIsComputed()) {
						pdrFieldTxInt pdrtx=pdrmap.getTransform();
						if (pdrtx==null) {
							Util_Logger.error(logger,"Detected invalid transform handler "+pdrmap.getTransform(),null);
						} else {
							sb.append(pdrtx.getTransform(pdrmap.getCsvFileColumnNo(),null,pdrmap.getDestinationColumn(),conn,theDb,theTask));
						}
					} else {
						// Key comparisons use the handler's general placeholder format rather than
						// the transform's insert format. In the example above this is parameter 3.
						DbPreparedStatementParam pt=theDb.getSqlPreparedStatementFormat(dbhf);
						sb.append(pt.getSQL());
						itsPstmtInsMetaData.put(pstmtIndex,pt.getParamType());
						pstmtIndex++;
					}
					pksep=" and ";
				}
				if (theDb.getPreferExistsStatement()) {
					sb.append(")");
				} else {
					// Closes the existence check for the select-from-table form in place of the
					// closing parenthesis of the subquery form.
					sb.append(" having count(1) = 0"); 
				}
			} else {
				// Closes the values list and adds the subclass suffix. Nothing is added to the
				// parameter map here.
				sb.append(") ");
				sb.append(getInsertOnDuplicatePostValues(pkList));
			}
		} else {
			// With no key, the values list is closed and nothing else is added.
			sb.append(")");
		}
		Util_Logger.debug(logger,"Prepared Statement insert: "+sb.toString());
		itsPstmtIns=conn.prepareStatement(sb.toString());
	}

	/**
	 * Requires createPreparedStatementInsert to have run. Binds the non-computed columns in
	 * mapping order, then, if the flag is set, each key value again in key order, matching the
	 * placeholder order of the build. In the example, positions 1 to 3 get ID, NAME and ID. The
	 * row is only queued; executeInsertBatch sends it.
	 */
	public void applyInsertParameters(Connection conn,DbHandler theDb,pdrLoaderTask theTask,pdrReportRecord theReportRecord,List<pdrReportRecordMapping> theRecordMappings,String thePdrDataRow[]) throws ApplicationException, SQLException  {
		int pstmtIndex=1;
		for (int i=0;i<theRecordMappings.size();i++) {
			pdrReportRecordMapping pdrmap = theRecordMappings.get(i);
			if (!pdrmap.getIsComputed()) {
				theDb.setSqlPreparedStatementFormat(itsPstmtIns,pstmtIndex,getColumnData(pdrmap,thePdrDataRow,conn,theDb,theTask),itsPstmtInsMetaData.get(pstmtIndex));
				pstmtIndex++;
			}
		}
		if (itsInsertCheckForExistanceHasParams) {
			for (int i=0;i<itsPkIndex.length;i++) {
				pdrReportRecordMapping pdrmap = theRecordMappings.get(itsPkIndex[i]);
				if (!pdrmap.getIsComputed()) {
					theDb.setSqlPreparedStatementFormat(itsPstmtIns,pstmtIndex,getColumnData(pdrmap,thePdrDataRow,conn,theDb,theTask),itsPstmtInsMetaData.get(pstmtIndex));
					pstmtIndex++;
				}
			}
		}
		itsPstmtIns.addBatch();
	}

	/**
	 * Builds "update T set <every mapped column> = ... where <key> = ... [and filter criteria]".
	 * Key columns appear in both the set list and the where clause, so every mapped column, the
	 * keys included, is written back from the row. Placeholders are numbered in that same order:
	 * set columns, then keys, then filters.
	 */
	@SuppressFBWarnings(value="SQL_PREPARED_STATEMENT_GENERATED_FROM_NONCONSTANT_STRING",justification="Dynamic SQL is a necessity for functionality. All parameters used bind variables. No material SQL injection risk")
	public void createPreparedStatementUpdate(Connection conn,DbHandler theDb,pdrLoaderTask theTask,pdrReportRecord theReportRecord,pdrRowFilterInt theRowFilter[],List<pdrReportRecordMapping>theRecordMappings) throws Exception {
		itsPstmtUpdMetaData=new HashMap<Integer,Integer>();
		int pstmtIndex=1; 
		StringBuilder sb=new StringBuilder("");
		sb.append("update ");
		if (!Util.isBlank(theReportRecord.getDestinationSchema())) sb.append(theReportRecord.getDestinationSchema()+".");
		sb.append(theReportRecord.getDestinationTable());
		sb.append(" set ");
		String sep="";
		for (int i=0;i<theRecordMappings.size();i++) {
			pdrReportRecordMapping pdrmap = theRecordMappings.get(i);
			DbHandlerField dbhf=pdrmap.getDbField();
			sb.append(sep);
			sb.append(pdrmap.getDestinationColumn());
			sb.append(" = ");
			pdrFieldTxInt pdrtx=pdrmap.getTransform();
			if (pdrtx==null) {
				Util_Logger.error(logger,"Detected invalid transform handler "+pdrmap.getTransform(),null);
			} else {
				if (pdrmap.getIsComputed()) {
					sb.append(pdrtx.getTransform(-1,null,pdrmap.getDestinationColumn(),conn,theDb,theTask));
				} else {
					// Bound set columns use the transform's update-specific placeholder text.
					DbPreparedStatementParam pt=pdrtx.getSqlPreparedStatementUpdateFormat(theDb,dbhf);
					sb.append(pt.getSQL());
					itsPstmtUpdMetaData.put(pstmtIndex,pt.getParamType());
					pstmtIndex++;
				}
			}
			sep=",";
		}
		sb.append(" where ");
		List<String>pkList=DbHandlerMetadataManager.getInstance().getMetadata(conn,theDb,theReportRecord.getDestinationSchema(), theReportRecord.getDestinationTable()).getPkList();
		if (pkList.size()>0) {
			String pksep="";
			itsPkIndex=new int[pkList.size()];
			for (int i=0;i<pkList.size();i++) {
				String pkCol=pkList.get(i);
				itsPkIndex[i]=getDestColumnIndex(pkCol,theRecordMappings);
				if (itsPkIndex[i]<0) Util_Logger.error(logger,"Unable to find index for primary key column "+pkCol+" in "+theReportRecord.getDestinationTable(),null);
				pdrReportRecordMapping pdrmap = theRecordMappings.get(itsPkIndex[i]);
				DbHandlerField dbhf=pdrmap.getDbField();
				sb.append(pksep);
				sb.append(pdrmap.getDestinationColumn());
				sb.append(" = ");
				
				if (pdrmap.getIsComputed()) {
					pdrFieldTxInt pdrtx=pdrmap.getTransform();
					if (pdrtx==null) {
						Util_Logger.error(logger,"Detected invalid transform handler "+pdrmap.getTransform(),null);
					} else {
						sb.append(pdrtx.getTransform(pdrmap.getCsvFileColumnNo(),null,pdrmap.getDestinationColumn(),conn,theDb,theTask));
					}
				} else {
					DbPreparedStatementParam pt=theDb.getSqlPreparedStatementFormat(dbhf);
					sb.append(pt.getSQL());
					itsPstmtUpdMetaData.put(pstmtIndex,pt.getParamType());
					pstmtIndex++;
				}
				pksep=" and ";
			}
		} else {
			// With no key, only an error is logged and no key condition is written.
			Util_Logger.error(logger,"Can not update a table with no primary key: "+theReportRecord.getDestinationSchema()+"."+theReportRecord.getDestinationTable(),null);
		}
		// Each row filter adds its own criteria joined with "and". Each "?" in the filter text is
		// replaced in turn with the handler's placeholder for the listed mapping index, continuing
		// the numbering. For example, with two set columns and one key, a filter "STATUS = ?" on
		// mapping 1 becomes parameter 4.
		if (theRowFilter!=null) {
			for (int i=0;i<theRowFilter.length;i++) {
				String rowWhereClause=theRowFilter[i].getRowSqlCriteria();
				if (!Util.isBlank(rowWhereClause)) {
					int rowCriteriaFields[]=theRowFilter[i].getRowSqlCriteriaColumns();
					if (rowCriteriaFields!=null) {
						for (int j=0;j<rowCriteriaFields.length;j++) {
							DbPreparedStatementParam pt=theDb.getSqlPreparedStatementFormat(theRecordMappings.get(rowCriteriaFields[j]).getDbField());
							rowWhereClause=Util.replaceFirst(rowWhereClause,"?",pt.getSQL());
							itsPstmtUpdMetaData.put(pstmtIndex,pt.getParamType());
							pstmtIndex++;
						}
					}
					sb.append(" and ");
					sb.append(rowWhereClause);
				}
			}
		}

		Util_Logger.debug(logger,"Prepared Statement update: "+sb.toString());
		itsPstmtUpd=conn.prepareStatement(sb.toString());
	}
	
	/**
	 * Binds in the same three-part order as createPreparedStatementUpdate builds: set columns,
	 * then key columns, then filter columns. It reads itsPkIndex from whichever create method ran
	 * last, so both must have used the same mappings.
	 */
	public void applyUpdateParameters(Connection conn,DbHandler theDb,pdrLoaderTask theTask,pdrReportRecord theReportRecord,pdrRowFilterInt theRowFilter[],List<pdrReportRecordMapping>theRecordMappings,String thePdrDataRow[]) throws ApplicationException, SQLException  {
		int pstmtIndex=1;

		for (int i=0;i<theRecordMappings.size();i++) {
			pdrReportRecordMapping pdrmap = theRecordMappings.get(i);
			if (!pdrmap.getIsComputed()) {
				theDb.setSqlPreparedStatementFormat(itsPstmtUpd,pstmtIndex,getColumnData(pdrmap,thePdrDataRow,conn,theDb,theTask),itsPstmtUpdMetaData.get(pstmtIndex));
				pstmtIndex++;
			}
		}
		for (int i=0;i<itsPkIndex.length;i++) {		
			pdrReportRecordMapping pdrmap = theRecordMappings.get(itsPkIndex[i]);
			if (!pdrmap.getIsComputed()) {
				theDb.setSqlPreparedStatementFormat(itsPstmtUpd,pstmtIndex,getColumnData(pdrmap,thePdrDataRow,conn,theDb,theTask),itsPstmtUpdMetaData.get(pstmtIndex));
				pstmtIndex++;
			}
		}
		if (theRowFilter!=null) {
			for (int i=0;i<theRowFilter.length;i++) {
				String rowWhereClause=theRowFilter[i].getRowSqlCriteria();
				if (!Util.isBlank(rowWhereClause)) {
					int rowCriteriaFields[]=theRowFilter[i].getRowSqlCriteriaColumns();
					if (rowCriteriaFields!=null) {
						for (int j=0;j<rowCriteriaFields.length;j++) {
							pdrReportRecordMapping pdrmap = theRecordMappings.get(rowCriteriaFields[j]);
							theDb.setSqlPreparedStatementFormat(itsPstmtUpd,pstmtIndex,getColumnData(pdrmap,thePdrDataRow,conn,theDb,theTask),itsPstmtUpdMetaData.get(pstmtIndex));
							pstmtIndex++;
						}
					}
				}
			}
		}
		
		
		itsPstmtUpd.addBatch();
	}
	
	/**
	 * Runs every queued row and returns the driver's per-row counts. The batch is cleared so the
	 * next one starts empty, and the statement stays open for reuse.
	 */
	public int[] executeInsertBatch(Connection conn) throws ApplicationException, SQLException {
		int ret[] = itsPstmtIns.executeBatch();
		itsPstmtIns.clearBatch();
		return ret;
	}
	
	/**
	 * Same as executeInsertBatch, for the update statement.
	 */
	public int[] executeUpdateBatch(Connection conn) throws ApplicationException, SQLException {
		int ret[] = itsPstmtUpd.executeBatch();
		itsPstmtUpd.clearBatch();
		return ret;
	}
	
	/**
	 * Closes and drops both statements. A failed close is only logged as a warning, so the fields
	 * are still set to null. The create methods must run again before the next apply call.
	 */
	public void initBatch() {
		if (itsPstmtIns!=null) {
			try {
				itsPstmtIns.close(); 
			} catch(Exception e) {
				Util_Logger.warning(logger,"Error closing insert prepared statement : "+e.getMessage(),e);
			}
			itsPstmtIns=null;
		}
		if (itsPstmtUpd!=null) {
			try {
				itsPstmtUpd.close(); 
			} catch(Exception e) {
				Util_Logger.warning(logger,"Error closing update prepared statement : "+e.getMessage(),e);
			}
			itsPstmtUpd=null;
		}
	}

	/**
	 * Null or blank selects the existence-check select form. Any other text is added after the
	 * closed values list in place of that check.
	 */
	public String getInsertOnDuplicatePostValues(List<String> thePkCols) {
		// Overridden in DB specific classes, if any.
		return null;
	}
	
	/**
	 * Read only when the table has a key. Controls whether applyInsertParameters binds the key
	 * values a second time.
	 */
	public boolean getInsertOnDuplicatePostValuesHasParams() {
		// Overridden in DB specific classes, if any.
		return true;
	}
	
	/**
	 * Not read anywhere in this class.
	 */
	public boolean getInsertOnDuplicateUseJDBCRowCount() {
		// Overridden in DB specific classes, if any.
		return true;
	}
	
	/**
	 * Does nothing by default.
	 */
	public void close() {
		// Override in implementing classes
		
	}

	/**
	 * False by default, so no cleanup is requested.
	 */
	public boolean doPeriodicCleanup() {
		// Override in implementing classes
		return false;
	}

	public int getPeriodicCleanupMaxAgeMins() {
		return itsPeriodicCleanupMaxAgeMins;
	}

	public void setPeriodicCleanupMaxAgeMins(int theMins) {
		itsPeriodicCleanupMaxAgeMins=theMins;
		
	}

	/**
	 * Does nothing by default.
	 */
	public void runPeriodicCleanup() {
		// Override in implementing classes
		
	}	
}
