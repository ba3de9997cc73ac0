package au.com.dranedex.Pdr.Loader.RowFilters;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.CSV.CsvWriter;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbHandlerField;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbPreparedStatementParam;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecord;
import au.com.dranedex.Pdr.Loader.IO.pdrLoaderDataIOManager;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom row filter used to detect and discard / trim down specifc report records
 * supplied using sparse reporting scheme, 
 * i.e. only report changes in information.
 *
 */
public class pdrRowFilterSparseData extends pdrRowFilterInt
	{
	private static Logger logger = LoggerFactory.getLogger(pdrRowFilterSparseData.class);

	/**
	 * Index of the period id column named by param1, or -1 when param1 is blank or that column is
	 * absent, which turns the filter off.
	 */
	private int itsPeriodIdIdx;
	/**
	 * Index of the closing period column named by param2, or -1 when it is not configured;
	 * deferred updates depend on it.
	 */
	private int itsPeriodIdToIdx;
	private List<DbHandlerField> itsPKColumns;  
	private List<Integer> itsPKColumnsIdx;  
	/**
	 * Primary key column indexes without the period id, used to decide whether two rows belong to
	 * the same key.
	 */
	private List<Integer> itsSparsePKColumns;
	/**
	 * Holds the row awaiting emission; emitRowForUpdate writes it out and resets it to null.
	 */
	private String itsPrevColumns[]; // Columns from previous valid row being considered for sparse data
	private String itsPrevPeriodIdTo;
	private String itsTargetTableRef;
	private String itsTargetTable;
	private String itsRowsToUpdateFile;
	private String itsTempPath;
	
	/**
	 * Capture any information we need from the report record details we have been initialised with
	 */
	@Override
	public void registerReportRecord(Connection theDb, // Db connection
					pdrReportRecord theReportRecord) throws Exception
		{
		// Configure required column definitions
		DbHandler dbHandler = DbManager.getDbHandler();
		List pkList = dbHandler.getPkList(theDb, theReportRecord.getDestinationSchema(), theReportRecord.getDestinationTable());
		Map columnList = dbHandler.getColumnList(theDb, theReportRecord.getDestinationSchema(), theReportRecord.getDestinationTable());
		// A primary key column missing from the column list adds a null entry here, which fails
		// later when its name is read.
		itsPKColumns = new ArrayList();		
		// Build list of primary key fields using DbHandlerField specification
		Iterator i = pkList.iterator();
		while(i.hasNext())
			{
			String fieldName = (String) i.next();	
			DbHandlerField fieldMetaData = (DbHandlerField) columnList.get(fieldName);
			itsPKColumns.add(fieldMetaData);
			}
		itsTargetTable = theReportRecord.getDestinationTable();
		itsTargetTableRef = dbHandler.getTableReference(theReportRecord.getDestinationSchema(), theReportRecord.getDestinationTable());
		itsTempPath = pdrLoaderDataIOManager.getInstance().getProvider().getTempDir();
		}
	
	
	/**
	 * Load set of columns required to support application of filters.
	 **/
	@Override
	public void registerColumns(Connection theDb, // Db connection
					String theCsvFileColumns[], // name of all columns detected in current csv file
					String theCsvFileMappedColumns[]) throws Exception // mapped names of all columns detected in current csv file
		{
		// Reset on every file so indexes from an earlier file's header cannot carry over.
		itsPeriodIdIdx = -1;
		itsPeriodIdToIdx = -1;
		itsSparsePKColumns = null;
		if (!Util.isBlank(getParam1()))
			{
			// Enumerate each column supplied in the list of column headers
			for(int idx = 0; idx < theCsvFileColumns.length; ++idx)
				{
				if (theCsvFileColumns[idx].equalsIgnoreCase(getParam1()))
					{
					// With duplicate header names, the last match wins.
					itsPeriodIdIdx = idx;
					}
				}
			// Enumerate set of column names defined as primary compoesite key in target table and
			// match this to columns in imported data
			if (itsPKColumns.size() > 0)
				{
				itsPKColumnsIdx = new ArrayList();
				itsSparsePKColumns = new ArrayList();
				Iterator pkIte = itsPKColumns.iterator();
				while(pkIte.hasNext())
					{
					DbHandlerField pkFieldInfo = (DbHandlerField) pkIte.next();
					for(int idx2 = 0; idx2 < theCsvFileColumns.length; ++idx2)
						{
						if ((theCsvFileColumns[idx2].equalsIgnoreCase(pkFieldInfo.getFieldName())))
							{
							// The period id is part of the key but changes on every row, so it is
							// left out of the same-key test.
							if ( ! pkFieldInfo.getFieldName().equalsIgnoreCase(getParam1()) )
								{
								itsSparsePKColumns.add(idx2);
								}
							// Every matching key column, period id included, is kept for the
							// update file and its WHERE clause.
							itsPKColumnsIdx.add(idx2);
							}
						}
					}
				}
			if (!Util.isBlank(getParam2()))
				{
				for(int idx = 0; idx < theCsvFileColumns.length; ++idx)
					{
					if (theCsvFileColumns[idx].equalsIgnoreCase(getParam2()))
						{
						itsPeriodIdToIdx = idx;
						}
					}
				}
			}
		}

	/**
	 * Compare two data values case-insensitively, treating null as empty.
	 **/
	private boolean dataValuesMatch(String val1, String val2)
		{
		return Util.noNull(val1).equalsIgnoreCase(Util.noNull(val2));
		}		
	
	
	/**
	 * Discard rows that only repeat the previous row apart from the period id columns.
	 */
	@Override
	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
	public boolean getRowValid(String theColumns[], Connection theDb, DbHandler theDbHandler, pdrLoaderTask theDbTask) throws ApplicationException
		{
		boolean bValid = true; // default outcome is detection passes
		if (itsPeriodIdIdx >= 0)
			{
			if(itsPrevColumns != null)
				{
				boolean samePK = false;
				// With no key columns found, samePK stays false and every row counts as a new key.
				if (itsSparsePKColumns != null)
					{
					samePK = true;
					for(int idx : itsSparsePKColumns)
						{
						if (!dataValuesMatch(theColumns[idx], itsPrevColumns[idx]))
							{
							samePK = false; // detect that rows have different PK settings
							}				
						}
					}
				if (samePK)
					{
					boolean allDuplicates = true;
					// All fields other than the period id columns must match to raise issue
					for(int idx = 0; idx < theColumns.length; ++idx)
						{
						// Period columns are expected to differ between repeats, so they are
						// skipped when testing for a duplicate.
						boolean bCompatible = (idx != itsPeriodIdIdx); // exclude the period ID from comparison
						if (itsPeriodIdToIdx >= 0)
							{
							bCompatible = (bCompatible && (idx != itsPeriodIdToIdx));
							}
						if (bCompatible && !dataValuesMatch(theColumns[idx], itsPrevColumns[idx]))
							{
							allDuplicates = false;
							}
						}
					// Discard the row if it duplicates the previous one
					bValid = !allDuplicates;
					// Retain current row for comparison against next row
					if (bValid)
						{
						// Emit record to data file supporting the update process for deferred application
						// of compacted data
						emitRowForUpdate();
						// The array is kept by reference, so any later change the caller makes to
						// it shows up in this comparison.
						itsPrevColumns = theColumns;
						}
					}
				else
					{
					// These rows do not correspond to the prior row - retain row for further comparisons
					emitRowForUpdate();
					itsPrevColumns = theColumns;
					bValid = true;
					}
				}
			else
				{
				// Retain the first row added to the import block for comparison against other rows
				// contained in the import block
				itsPrevColumns = theColumns;
				}
			// If support for open ended update detection, retain the last row value for later update
			// and clear it
			if (itsPeriodIdToIdx >= 0)
				{
				// The closing value is saved before it is cleared, so the deferred update can put
				// it back on the row kept before this one; the row is loaded with that column
				// null.
				itsPrevPeriodIdTo = theColumns[itsPeriodIdToIdx];
				theColumns[itsPeriodIdToIdx] = null;
				}
			}
		return bValid;
		}

	
	/**
	 * Temporarily stash the current row for update using deferred approach
	 * to compacting data
	 * @throws ApplicationException
	 */
	private void emitRowForUpdate() throws ApplicationException
		{
		try
			{
			if (itsPrevColumns != null)
				{
				// Without a closing period column there is nothing to update later
				if (itsPeriodIdToIdx < 0)
					{
					itsPrevColumns = null;
					return;
					}
				// The file name is fixed on first use and reused until the update pass deletes it,
				// so rows from several batches go into one file.
				if (itsRowsToUpdateFile == null)
					{
					// The timestamp runs to milliseconds to keep names apart for the same table,
					// e.g. a name ending 20240101_120000123.csv.
					String ts = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(Calendar.getInstance().getTime());
					itsRowsToUpdateFile = itsTempPath + "/" + itsTargetTable + "_" + ts + ".csv";				
					}
				try(FileWriter theFile = new FileWriter(itsRowsToUpdateFile, true);
						CsvWriter itsCsv = new CsvWriter(theFile);)
					{
					// Line layout: the closing value first, then the key values in itsPKColumnsIdx
					// order; the reader in updatePeriodIdToColumns relies on that order.
					itsCsv.put(itsPrevPeriodIdTo);
					for(int colIdx : itsPKColumnsIdx)
						{
						itsCsv.put(itsPrevColumns[colIdx]);
						}
					itsCsv.nl();
					}
				// row emitted forget it
				itsPrevColumns = null;
				}
			}
		catch (Exception e)
			{
			// Failures are only logged, so the row is skipped from the update and loading
			// continues.
			Util_Logger.error(logger, "Error storing sparse data updates to working file [" + itsRowsToUpdateFile + "] : " + e.getMessage(), e);
			}
		}
	

	@Override
	public String getRowSqlCriteria()
		{
		return null;
		}


	/**
	 * Support deferred update of period id to closing rows
	 * @param theConnection
	 * @param isLastBatch
	 * @throws ApplicationException 
	 */
	private void updatePeriodIdToColumns(Connection theConnection, boolean isLastBatch) throws ApplicationException
		{
		try
			{
			// The final retained row is written only when the block completes; for an
			// incremental commit it stays queued because a later row may still repeat it.
			if (isLastBatch)
				{
				// emit the final row queued
				emitRowForUpdate();
				}
			// Nothing is run unless rows were emitted since the last pass.
			if (itsRowsToUpdateFile != null)
				{
				// create SQL update statement
				DbHandler dbHandler = DbManager.getDbHandler();
				StringBuilder updStatement = new StringBuilder();
				updStatement.append("update ");
				updStatement.append(itsTargetTableRef);
				updStatement.append(" set ");
				updStatement.append(getParam2().toUpperCase());
				updStatement.append(" = ? ");
				updStatement.append(" where ");
				String updLinker = "";
				List<DbPreparedStatementParam> updParams = new ArrayList();
				Iterator i = itsPKColumns.iterator();
				while(i.hasNext())
					{
					DbHandlerField pkFieldInfo = (DbHandlerField) i.next();
					DbPreparedStatementParam pkParamInfo = dbHandler.getSqlPreparedStatementFormat(pkFieldInfo);
					updParams.add(pkParamInfo);
					updStatement.append(updLinker);
					updStatement.append(pkFieldInfo.getFieldName());
					updStatement.append(" = ");
					updStatement.append(pkParamInfo.getSQL());
					updLinker = " and ";
					}
				Util_Logger.debug(logger, "Sparse row update SQL is " + updStatement.toString());
				try(PreparedStatement SqlStmt = theConnection.prepareStatement(updStatement.toString());
						BufferedReader stashedRows  = new BufferedReader(new FileReader(itsRowsToUpdateFile));)
					{
					int batchSize = 0;
					String line = "";
					while((line = stashedRows.readLine()) != null)
						{
						// The columns are bound by position, so the file must list key columns in
						// the same order as itsPKColumns; both follow the primary key list.
						String cols[] = Util.getColumns(line, ',');
						int paramIdx = 1;
						SqlStmt.setString(paramIdx, cols[paramIdx - 1]);
						++paramIdx;
						Iterator p = updParams.iterator();
						while(p.hasNext())
							{
							DbPreparedStatementParam pkPsParamInfo = (DbPreparedStatementParam) p.next();
							dbHandler.setSqlPreparedStatementFormat(SqlStmt, paramIdx, cols[paramIdx - 1], pkPsParamInfo.getParamType());
							++paramIdx;
							}
						SqlStmt.addBatch();
						++batchSize;
						// Sends a batch every 101 rows, since the test is greater than 100.
						if (batchSize > 100)
							{
							SqlStmt.executeBatch();
							batchSize = 0;
							}						
						}
					if (batchSize > 0)
						{
						SqlStmt.executeBatch();
						}
					}
				// Cleanup temporary stash
				FileUtilities.deleteFile(itsRowsToUpdateFile);
				itsRowsToUpdateFile = null;
				}
			}
		catch (Exception e)
			{
			// Update errors are logged and raised, so the commit does not go ahead.
			Util_Logger.error(logger, "Error updating column [" + getParam2() + "] in table [" + itsTargetTableRef + "] : " + e.getMessage(), e);
			}
		
		}


	@Override
	public void preIncrementalCommit(Connection theConnection) throws ApplicationException
		{
		updatePeriodIdToColumns(theConnection, false);
		}


	@Override
	public void completedDataBlock(Connection theConnection) throws ApplicationException
		{
		updatePeriodIdToColumns(theConnection, true);
		}
	}
