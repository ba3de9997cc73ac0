package au.com.dorrodor.Common.FileSystem;

import java.util.Date;
import java.util.Map;

/**
 * A connection to a data source. Directories are paths on the data source; local paths are on
 * this machine: getFile copies a file into a local folder, putFile sends a local file.
 */
public interface fsConnectionInt
{
	/**
	 * Identifies this connection, e.g. in exception text such as "get file not supported".
	 */
	public String getDataSourceId();

	public boolean supportsFileTimestamps();

	public boolean supportsFileMasks();

	/** Whether operations on this data source are worth logging (false for the null data source) */
	public boolean logOperations();

	public void disconnect();

	/**
	 * The local connection only checks that the folder exists and throws if it does not; no
	 * current directory is kept, as every other call names its directory.
	 */
	public void changeDir(String theDirectory) throws Exception;

	public void makeDir(String theDirectory) throws Exception;

	/**
	 * The entries of a directory that the filter accepts, keyed by file name; with an event
	 * consumer id, the new file events of that consumer instead.
	 */
	public Map<String, fsFileInfo> listFiles(String sourceDirectory, fsConnectionFileFilterInt theFileFilter, String eventConsumerId) throws Exception;

	/** The file a path names, filename tokens resolved */
	public fsFileInfo resolveFilenameSpec(String theFilename) throws Exception;

	/** Copy a file into a local folder under its own name, returning the local copy */
	public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath) throws Exception;

	/** Send a local file to a directory, deleting the local file afterwards if asked */
	public fsProcessStatus putFile(fsFileInfo sourceFile, String destDirectory, boolean deleteSource, String ackDirectory) throws Exception;

	public void writeData(String destDirectory, String theFilename, byte[] theData, Date theModifiedDateTime, fsFileLockInt theLock) throws Exception;

	public void deleteFile(String sourceDirectory, String theFilename) throws Exception;

	public void deleteFile(fsFileInfo sourceFile) throws Exception;

	public void renameFile(String sourceDirectory, String theOldFilename, String destDirectory, String theNewFilename) throws Exception;

	/**
	 * On the local connection a null file name asks whether the directory itself exists.
	 */
	public boolean exists(String sourceDirectory, String theFilename) throws Exception;

	/**
	 * Local and web connections also refresh the size and modified date held in the file info.
	 */
	public boolean exists(fsFileInfo sourceFile) throws Exception;

	/**
	 * The returned lock is attached to the file; check isValid() before processing.
	 */
	public fsFileLockInt lockFile(fsFileInfo theFile);

	public void setBandwidthThrottle(int bytesPerSecond);

	public void setTransferBufferSize(int transferBufferSize);
}
