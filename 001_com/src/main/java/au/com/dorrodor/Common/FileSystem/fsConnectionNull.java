package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Files.FileUtilities;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Data source that discards what is sent to it and holds no files, e.g. to drop files that need
 * no delivery.
 */
public class fsConnectionNull extends fsConnectionBase
{
	public fsConnectionNull(String theDataSourceId)
	{
		super(theDataSourceId);
	}

	@Override
	public boolean logOperations()
	{
		return false;
	}

	@Override
	public void makeDir(String theDirectory) throws Exception
	{
		// every directory exists and is empty
	}

	@Override
	public Map<String, fsFileInfo> listFiles(String sourceDirectory, fsConnectionFileFilterInt theFileFilter, String eventConsumerId) throws Exception
	{
		return new HashMap<>();
	}

	@Override
	public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath) throws Exception
	{
		// Nothing is held, so there is nothing to fetch.
		throw unsupported("get file");
	}

	@Override
	public fsProcessStatus putFile(fsFileInfo sourceFile, String destDirectory, boolean deleteSource, String ackDirectory) throws Exception
	{
		fsProcessStatus status = new fsProcessStatus();
		// The source is still deleted when asked, so a move to the null data source removes the
		// file.
		if (deleteSource)
			FileUtilities.deleteFile(sourceFile);
		status.setProcessSuccess();
		return status;
	}

	@Override
	public void writeData(String destDirectory, String theFilename, byte[] theData, Date theModifiedDateTime, fsFileLockInt theLock) throws Exception
	{
		// discarded
	}

	@Override
	public void deleteFile(String sourceDirectory, String theFilename) throws Exception
	{
		// nothing is held
	}

	@Override
	public void renameFile(String sourceDirectory, String theOldFilename, String destDirectory, String theNewFilename) throws Exception
	{
		// nothing is held
	}

	@Override
	public boolean exists(String sourceDirectory, String theFilename) throws Exception
	{
		// Nothing exists, matching the always empty listing.
		return false;
	}
}
