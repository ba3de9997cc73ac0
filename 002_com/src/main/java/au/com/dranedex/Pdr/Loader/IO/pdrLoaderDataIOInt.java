/*
 * Defines what each data IO provider offers the loader: configuring from properties, polling or
 * waiting for new reports, archiving finished or failed tasks, finding and reprocessing failed
 * loads, queueing local files, and delivering or deleting requests and batch dumps.
 */
package au.com.dranedex.Pdr.Loader.IO;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;

import java.io.File;
import java.util.Map;
import java.util.Properties;

public interface pdrLoaderDataIOInt {
	void configure(Properties theConfig) throws ApplicationException;

	void pollForNewReports();

	void waitForEvent(int theDelay);

	boolean enableEventWatch();

	/**
	 * The manager keys providers by this name upper-cased, so it is matched without regard to
	 * case.
	 */
	String getProtocol();

	boolean exists(fsFileInfo theFileInfo) throws ApplicationException;

	void archiveReport(pdrLoaderTask theTask) throws ApplicationException;

	void archiveReportToError(pdrLoaderTask theTask) throws ApplicationException;

	Map<String, fsFileInfo> checkForFailedFileLoads(fsConnectionFileFilterInt theFilter);

	void reprocessErrorFile(fsFileInfo theFileInfo) throws Exception;

	void queueLocalFile(String theFilename) throws ApplicationException;

	void queueLocalFile(String theFilename, boolean isTrickle, boolean isCompressed) throws ApplicationException;

	void deliverRequest(File theFile, String theName) throws ApplicationException;

	void deleteRequest(String theRequestId) throws Exception;

	void deliverBatchDataDump(File theFile, String theName) throws ApplicationException;

	public String getTempDir();
}
