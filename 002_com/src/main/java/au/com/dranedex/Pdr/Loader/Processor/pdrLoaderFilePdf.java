/*
 * Processor for pdf files that does no database work.
 */
package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;

import java.sql.Connection;

public class pdrLoaderFilePdf extends pdrLoaderFileBase implements pdrLoaderFileInt {

	@Override
	public String getFileType() {
		return "pdf";
	}
	
	public boolean loadsData() {
		return true;
	}
	
	public boolean checkForPauseStatus() {
		return false;
	}
	
	// no record count is available - report a single loaded row
	public int getNoDatabaseRowsLoaded() {
		return 1 ;
	}
	
	public int processFile(Connection conn, pdrLoaderTask sublist) throws ApplicationException {
		return 0 ;
	}

}
