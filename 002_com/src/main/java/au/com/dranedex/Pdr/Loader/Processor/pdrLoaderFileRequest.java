/*
 * Runs request files: the header line picks a request handler by name, and each later data line is
 * passed to that handler with the connection.
 */
package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderFileRequest extends pdrLoaderFileBaseDataCSV implements pdrLoaderFileInt {

	private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileRequest.class);	
		
	private pdrLoaderRequestInt itsRequestHandler;

	@Override
	public String getFileType() {
		return "req";
	}
	
	/**
	 * Returns null because request files only trigger actions and have no data source.
	 */
	public String getDataSource() {
		return null ; // doesnt load any data 		
	}
	public boolean loadsData() {
		return true;
	}
	
	public boolean checkForPauseStatus() {
		return false;
	}
	
	@Override
	protected void processLineInfo(Connection conn, String line) throws Exception {
		// Reset first so that an unknown request on this header cannot reuse an earlier file's
		// handler.
		itsRequestHandler=null ;
		
		String columns[]=Util.getColumns(line, ',');
		if ( columns != null && columns.length > 0 ) {
			// The third header column names the request, for example CONFIG_DUMP or RECONCILE.
			String request=columns[2] ;
			
			itsRequestHandler=pdrLoaderRequestFactory.getInstance().getHandler(request);
			if ( itsRequestHandler == null ) { 
					Util_Logger.errorNoRaise(logger,"Unhandled request "+request+" detected");
			} else {
				itsRequestHandler.processColumns(stripHeader(columns)) ;
			}
		}
	}

	@Override
	protected void processLineData(Connection conn, String line) throws Exception {
		// Data lines are skipped silently when no handler was found for the header.
		if ( itsRequestHandler != null ) {
			String columns[]=stripHeader(Util.getColumns(line, ','));
			itsRequestHandler.process(conn, columns);
		}		
	}
}
