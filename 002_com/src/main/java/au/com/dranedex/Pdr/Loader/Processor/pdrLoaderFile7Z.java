/*
 * Handles archives by unpacking them into the configured temp directory. Each extracted file goes
 * back to the running loader application, keeping the task's trickle flag. No rows are loaded
 * here, so processFile returns zero and the pause check reports false.
 */
package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dranedex.Pdr.Loader.pdrLoader;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Zip.ZipUtilities;

import java.sql.Connection;
import java.util.List;

public class pdrLoaderFile7Z extends pdrLoaderFileBase implements pdrLoaderFileInt {

	public pdrLoaderFile7Z() {
		super();
	}

	public String getFileType() {
		return "7z";
	}

	public boolean loadsData() {
		return false;
	}

	public boolean checkForPauseStatus() {
		return false;
	}

	/**
	 * configure must have run first, because Config.TempDir is read here.
	 */
	public int processFile(Connection conn,pdrLoaderTask task) throws ApplicationException {
		int result = 0;

		// unzip file then loop though each unzipped file and submit for processing
		List<String> unzipFiles =  ZipUtilities.unzip(task.getFilename(),true,Config.TempDir);
		pdrLoader instance = (pdrLoader)ApplicationManager.getInstance().getApplication();
		for (String file : unzipFiles) {
			instance.processFile(file,task.getIsTrickle(),false);
		}
		
		return result;
	}

}
