/*
 * Loads meter data files line by line. The first line is read by deriveTaskParametersFromFile to
 * set the report sub-type. After that, each 250 or 300 record becomes one database row through the
 * base class's processBlockInfo and processBlockData. A 300 record is joined with the fields of
 * the most recent 200 record, whose IntervalLength sets how many interval values the 300 holds.
 * The column list is sent once, on the first 250 or 300 record, and deriveTaskParametersFromFile
 * must run before any record is processed because it sets dbH.
 */
package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderFileMDFF extends pdrLoaderFileBaseDataCSV implements pdrLoaderFileInt {

	private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileMDFF.class);	
	
	/**
	 * Shortest interval accepted, in minutes; 24*60/5 = 288 fixes the number of interval columns
	 * every row gets.
	 */
	private static final int MIN_INTERVAL = 5 ;

	private String itsReportType;
	private String itsReportName;
	private String itsReportSubType ;
	private int itsVersion;
	private String itsDefaultDestinationSchema;
	private mdff200 its200;
	/**
	 * Set once the first column list has been sent and never cleared in this class, so every later
	 * row reuses that layout.
	 */
	private boolean itsInfoBlockPrepared = false; 
	
	/**
	 * Maps a column index to its database date format; it is filled only when conversion is
	 * needed, and null means values pass through unchanged.
	 */
	private Map<Integer,String> DateFields ;
	
	private DbHandler dbH;
	private String IntervalColumnPrefix="INT";
	
	@Override
	public String getFileType() {
		return "mdff";
	}	

	@Override
	public void configure(pdrLoaderFileDataLoadConfig config) {
		super.configure(config);
		Config.JavaDateFormat="yyyyMMddHHmmss";
		IntervalColumnPrefix=ApplicationManager.getInstance().getConfiguration().getProperty("processor_mdff_interval_column_prefix", "INT");
	}
	
	public boolean loadsData() {
		return true;
	}
	
	public boolean checkForPauseStatus() {
		return true;
	}
	
	public void deriveTaskParametersFromFile(pdrLoaderTask aTask) throws ApplicationException {

		itsReportType="METER_DATA";
		itsReportName = "MDFF";
		itsVersion=1 ;
		
		// Only the first line is read; it must be a 100 record whose second field names the
		// format, so "100,NEM12,..." gives sub-type NEM12.
		try ( BufferedReader br=new BufferedReader(new FileReader(aTask.getFilename() ) ) ) {
			String line1=br.readLine() ;
			
			String[] fields=Util.getColumns(line1,',');
			if ( fields == null ) {
				throw new Exception("Unable to read first line of MDFF file") ;							
			}
			if ( fields.length < 2 ) {
				throw new Exception("Invalid first row in MDFF file, expected 100 record and file format (NEM12 or NEM13) specifier") ;				
			}
			if ( fields[0].equalsIgnoreCase("100") == false ) {
				throw new Exception("Invalid first row in MDFF file, expected 100 record and file format (NEM12 or NEM13) specifier") ;				
			}
			itsReportSubType=fields[1] ;
			if ( Util.isBlank(itsReportSubType)) {
				throw new Exception("Invalid first row in MDFF file, expected 100 record and file format (NEM12 or NEM13) specifier") ;								
			}			
		} catch ( Exception e1 ) {
			Util_Logger.error(logger,"Unable to derive task parameters from file: "+e1.getMessage(),e1);
		}
		
		aTask.setReportType(itsReportType);
		// The sub-type doubles as the task's file id, and it stays null if the header could not be
		// read.
		aTask.setFileId(itsReportSubType);
		
		setReportParameters(itsReportName,itsReportSubType,itsVersion) ;
		
		dbH=DbManager.getDbHandler();
		
	}

	@Override
	protected void processLineInfo(Connection conn, String line) throws Exception {
		// not used in processing - nothing to do 
	}

	@Override
	protected void processLineData(Connection conn, String line) throws Exception {
		// not used in processing - nothing to do 
	}
	
	private List<String> buildMDFFColumns(mdffGenericObject mo) throws Exception {
		
		List<String> columns=new ArrayList<String>();
		
		for ( mdffGenericField mgf:mo.fields ) {
			if ( mgf.collectionSize > 0 ) {
				// Interval fields always expand to 288 columns (prefix plus 1..288), whatever the
				// file's interval length, so 5-, 15- and 30-minute files share one column list.
				for ( int j=1; j<=(24*60/MIN_INTERVAL); j++ ) {
					columns.add(IntervalColumnPrefix+j);
				}
			} else {
				columns.add(mgf.name);				
			}							
		}		
		
		return columns ;
	}

	private List<String> buildMDFFData(mdffGenericObject mo) throws Exception {

		List<String> data=new ArrayList<String>();
		
		for ( mdffGenericField mgf:mo.fields ) {
			if ( mgf.collectionSize > 0 ) {
				data.addAll(mo.getValueList(mgf.name));
				// Pads the values out to 288 with nulls to match buildMDFFColumns; a 30-minute
				// file gives 48 values and 240 nulls.
				int j=mo.getValueList(mgf.name).size()+1;
				for ( ;j<=(24*60/MIN_INTERVAL); j++ ) {
					data.add(null);
				}
			} else {
				data.add(mo.getValue(mgf.name));				
			}							
		}						
		return data ;
	}
	
	private void processMeterColumns(Connection conn,List<String> block) throws Exception {		
		processBlockInfo(conn,block.toArray(new String[block.size()]));
		DateFields=null;
		// Dates are rewritten only when this loader's format (yyyyMMddHHmmss, set in configure)
		// differs from the database handler's, and this needs dbH to be set already.
		if ( !Util.isBlank(Config.JavaDateFormat) && !Config.JavaDateFormat.equalsIgnoreCase(dbH.getJavaDateFormat()) ) {
			DateFields=getDateFields();
		}		
		itsInfoBlockPrepared=true;
	}

	private void processMeterData(Connection conn,List<String> block) throws Exception {		
		String columns[]=block.toArray(new String[block.size()]);
		if ( DateFields != null ) {
			for ( int j : DateFields.keySet() ) {
				// Blank date cells are left as they are; the others are parsed with the file's
				// format and written back in the column's own format.
				if ( Util.isBlank(columns[j]) == false ) {
					String dateFormat=DateFields.get(j);
					columns[j]=Util.dateToStr(Util.strToDate(columns[j], Config.JavaDateFormat),dateFormat);	
				}
			}
		}				
		processBlockData(conn, columns);
	}
	
	// 300 record is an interval data block
	private void processIntervalData(Connection conn, mdffGenericObject data ) throws Exception {
		if ( !itsInfoBlockPrepared ) {
			List<String> block=buildMDFFColumns(data);
			List<String> block200=buildMDFFColumns(its200);
			// The 200 record's first entry is dropped, so the row is the 300 fields followed by
			// the remaining 200 fields; the data below drops the same entry to stay aligned with
			// these columns.
			block.addAll(block200.subList(1, block200.size()));
			processMeterColumns(conn,block);
		}
		
		List<String> block=buildMDFFData(data);
		List<String> block200=buildMDFFData(its200);
		block.addAll(block200.subList(1, block200.size()));
		processMeterData(conn,block);
	}

	// 250 record is a consumption data block
	private void processConsumptionData(Connection conn, mdffGenericObject data ) throws Exception {

		// A 250 record is loaded on its own, with no 200 fields added.
		if ( !itsInfoBlockPrepared ) {
			List<String> block=buildMDFFColumns(data);
			processMeterColumns(conn,block);
		}

		List<String> block=buildMDFFData(data);
		processMeterData(conn,block);

	}
	
	protected void processLine(Connection conn, String line, pdrLoaderTask aTask) throws ApplicationException {

		try {
					
			if ( line != null ) {
				if ( Util.isBlank(line) == false ) {
					String[] fields=Util.getColumns(line,',');
					mdffGenericObject mo=null ;
	
					// The record type is the first comma-separated field, and any type not listed
					// stops this line with an error.
					switch ( fields[0]) { 
						case "100": 
							mo=new mdff100() ;
							break ;
						case "200": 
							mo=new mdff200() ;
							break ;
						case "250": 
							mo=new mdff250() ;
							break ;
						case "300":
							mo=new mdff300() ;
							if ( its200 != null ) {
								String il=its200.getValue("IntervalLength");
								if ( Util.isBlank(il) ) {
									throw new Exception("Detected missing IntervalLength specification in previous 200 record") ;									
								}
								if ( !Util.isInteger(il) ) {
									throw new Exception("Detected non-integer IntervalLength specification in previous 200 record") ;														
								}
								
								int ilv=Integer.parseInt(il);
								if ( ilv < MIN_INTERVAL ) {
									throw new Exception("Detected interval configuration ["+ilv+"] less than minimim ["+MIN_INTERVAL+"]") ;									
								}
								// The number of interval values comes from the 200 record:
								// IntervalLength 15 gives 1440/15 = 96. Lengths below 5 are
								// refused because they would need more than 288 columns.
								mo.setCollection("IntervalValue", 24*60/ilv);
							} else {
								throw new Exception("Detected 300 record in MDFF file before 200 record was specified") ;
							}
							
							break ;
						case "400":
							mo=new mdff400() ;
							break ;
						case "500":
							mo=new mdff500() ;
							break ;
						case "550":
							mo=new mdff550() ;
							break ;
						case "900":
							mo=new mdff900() ;
							break ;
						default:
							throw new Exception("Unknown MDFF record type ["+fields[0]+"] detected") ;
					}
					
					mo.parseData(fields);

					// A 200 record is kept only for the 300 records that follow it; 100, 400, 500,
					// 550 and 900 records are parsed but produce no row.
					if ( mo instanceof mdff200 ) { 
						its200=(mdff200)mo ;
					}
					
					if ( mo instanceof mdff300 ) { 
						processIntervalData(conn,mo);
					}
					
					if ( mo instanceof mdff250 ) { 
						processConsumptionData(conn,mo);
					}										
				}							
			}
		} catch ( Exception e ) {
			// The error is reported with the base class's line counter and the raw line text.
			Util_Logger.error(logger,"Error processing file on line "+itsLineNo+": " + line,e);
		}				
	}
}
