/*
 * Unpacks a zip file into the temporary directory and hands each extracted file back to the main
 * application as a new file to process.
 */
package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dranedex.Pdr.Loader.pdrLoader;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Zip.ZipUtilities;

import java.sql.Connection;
import java.util.List;

public class pdrLoaderFileZip extends pdrLoaderFileBase implements pdrLoaderFileInt {

	@Override
	public String getFileType() {
		return "zip";
	}
	
	public boolean loadsData() {
		return false;
	}
	
	public boolean checkForPauseStatus() {
		return false;
	}
	
	public int processFile(Connection conn, pdrLoaderTask task) throws ApplicationException {
		// The extracted paths come back as a list, and each one goes through the application's
		// processFile with the archive's trickle flag.
		List<String> extractedFiles=ZipUtilities.unzip(task.getFilename(), true, Config.TempDir );

		// reference the main application and process any extracted files found 
		pdrLoader pdrl=(pdrLoader)ApplicationManager.getInstance().getApplication();
		for ( String file:extractedFiles ) {
			pdrl.processFile(file, task.getIsTrickle() , false);
		}

		// Returns 0 because the archive itself loads no rows, which matches loadsData returning
		// false.
		return 0;
	}

}
