/*
 * Builds a CSV request file and delivers it to the request directory. The file has a C header row,
 * body rows from generateRequestFileBody, and a C trailer row that holds the total row count.
 * Subclasses override generateRequestFileBody to write the body and return how many rows it wrote.
 * Directories and identifiers come from the loader properties when the object is constructed. The
 * file is written in the temp directory, optionally zipped, then renamed into the request
 * directory.
 */
package au.com.dranedex.Pdr.Loader.Recovery;

import au.com.dranedex.Pdr.Loader.pdrLoader;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Zip.ZipUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrDranedexRequest {
        private static Logger logger = LoggerFactory.getLogger(pdrDranedexRequest.class);
	private String itsRequestDir;
        private String itsTempDir;
	private String itsInstanceIdentifier;
	private String itsParticipantIdentifier;
	private boolean itsIsZip;
	private String itsOutputType;

	/**
	 * Uses REQ as the output type, which is the last segment of the file name.
	 */
	public pdrDranedexRequest(boolean theIsZip) throws ApplicationException {
		this(theIsZip, "REQ");
	}

	/**
	 * If the properties cannot be read, the error is passed to Util_Logger.error. The remaining
	 * fields then stay unset: the directories and identifiers are null, the zip flag is false and
	 * the output type is null.
	 */
	public pdrDranedexRequest(boolean theIsZip, String theOutputType) throws ApplicationException {
		try {
			Properties prop = Util.getPropertiesObject(pdrLoader.PROPERTIES_FILE);
			itsRequestDir = Util.getProperty(prop, "file_request_dir");
			itsTempDir = Util.getProperty(prop, "file_temp_dir");
			itsInstanceIdentifier = Util.getProperty(prop,"instance_identifier");
			itsParticipantIdentifier = Util.getProperty(prop,"participant_identifier");
			itsIsZip = theIsZip;
			itsOutputType = theOutputType;
		} catch (Exception e) {
			Util_Logger.error(logger, "Error in NEM request module: " + e.getMessage(), e);
		}
	}

	protected String getInstanceIdentifier() {
		return itsInstanceIdentifier;
	}

	public void setRequestDir(String theRequestDir) {
		itsRequestDir = theRequestDir;
	}

	/**
	 * Returns the number of body rows written. The header adds 2 for its own two C rows, so this
	 * base version gives a trailer count of 2.
	 */
	public int generateRequestFileBody(PrintWriter bufferedWriter, long theRequestId, Date theRequestDate) throws ApplicationException {
		return 0;
	}

	private void generateRequestFileHeader(PrintWriter bufferedWriter, long theRequestId, Date theRequestDate) throws ApplicationException {
		bufferedWriter.print("C,");
		bufferedWriter.print(itsInstanceIdentifier);
		bufferedWriter.print(",REQUEST,");
		bufferedWriter.print(itsParticipantIdentifier);
		bufferedWriter.print(",PRIVATE,");
		bufferedWriter.println(Util.dateToStr(theRequestDate,"yyyy/MM/dd,HH:mm:ss"));
		// The body is written between the two C rows. For a body that returns 4, the trailer reads
		// END OF REQUEST with 6.
		bufferedWriter.println("C,\"END OF REQUEST\"," + (2 + generateRequestFileBody(bufferedWriter,theRequestId,theRequestDate)));
	}

	public String generateRequestFile(long theRequestId, Date theRequestDate, String theReportType) throws ApplicationException {
		String myRetVal = null;
		String myFilename = null;
        File xFile = null;
        FileWriter xWriter = null;
        PrintWriter xBufferedWriter = null;

        try {
        	// With request id 42 the name is
        	// participant_reportType_yyyyMMddHHmmss_42_INSTANCE_outputType. An id of 0 or less
        	// drops the _42 segment.
        	myFilename = itsParticipantIdentifier +
      						"_" +
      						theReportType +
      						"_" +
      						Util.dateToStr(theRequestDate,"yyyyMMddHHmmss") +
      						(theRequestId > 0 ? ("_" + theRequestId) : "") +
      						"_" +
      						itsInstanceIdentifier.toUpperCase() +
      						"_" +
      						itsOutputType;
        	String myFilenameCSV = myFilename + ".CSV";
	        String myFullPathname = itsTempDir + java.io.File.separatorChar + myFilenameCSV;
	        xFile = new File(myFullPathname);
	        xWriter = new FileWriter(xFile);
			xBufferedWriter = new PrintWriter(xWriter);
			generateRequestFileHeader(xBufferedWriter, theRequestId, theRequestDate);
			// Both writers are closed before zipping or renaming so the whole CSV is on disk.
			xBufferedWriter.close();
			xWriter.close();
			if (itsIsZip) {
				myRetVal = myFilename + ".zip";
				String myFilenameZip = itsTempDir + java.io.File.separatorChar + myRetVal;
				//Compress the source file to the ZIP file.
				ZipUtilities.zip(myFilenameZip, myFullPathname, true);
				// xFile is repointed at the zip so that the rename, and any cleanup on failure,
				// act on the zip.
				xFile = new File(myFilenameZip);
			} else {
				myRetVal = myFilenameCSV;
			}
			// The returned name has no directory part, but the file is moved into the request
			// directory.
			FileUtilities.renameFile(xFile,new File(itsRequestDir + java.io.File.separatorChar + myRetVal));
		} catch (Exception e) {
			// Each cleanup step has its own try, so a writer or file that is still null does not
			// stop the later steps. The result is whatever myRetVal held at the failure, which is
			// null if the failure came before the name was chosen.
			try {
				xBufferedWriter.close();
			} catch (Exception e2) {}
			try {
		       	xWriter.close();
			} catch (Exception e2) {}
			try {
		       	xFile.delete();
			} catch (Exception e2) {}
			Util_Logger.error(logger, "Error writing request file: " + e.getMessage(), e);
		}
		return myRetVal;
	}
}
