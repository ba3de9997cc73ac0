/*
 * Wraps one FTP session lent by a pool and hands each operation to it. Operations given a
 * directory first change into it, so the session's working directory moves as a side effect, and
 * transfers set binary mode before each get or put. Data held in memory is written to a temporary
 * file first because put takes a local path.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.FTP.FtpConnectionInt;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FTP data source: a pooled FTP session of the configured provider. Transfers are binary, so
 * zipped files arrive unchanged.
 */
public class fsConnectionFtp extends fsConnectionBase
{
	private static Logger logger = LoggerFactory.getLogger(fsConnectionFtp.class);

	/**
	 * Session from the FTP pool; the factory hands this same object back to the pool when the
	 * connection is freed.
	 */
	private FtpConnectionInt itsFtp;

	public fsConnectionFtp(String theDataSourceId, FtpConnectionInt theFtpConnection)
	{
		super(theDataSourceId);
		itsFtp = theFtpConnection;
	}

	public FtpConnectionInt getFtpConnection()
	{
		return itsFtp;
	}

	/**
	 * Errors are logged and not thrown, so closing a broken session never fails the caller.
	 */
	@Override
	public void disconnect()
	{
		try
		{
			itsFtp.disconnect();
		}
		catch (Exception e)
		{
			Util_Logger.warning(logger, "Error disconnecting FTP session [" + itsFtp.getId() + "]: " + e.getMessage());
		}
	}

	@Override
	public void changeDir(String theDirectory) throws Exception
	{
		itsFtp.chdir(theDirectory);
	}

	@Override
	public void makeDir(String theDirectory) throws Exception
	{
		itsFtp.mkdir(theDirectory);
	}

	@Override
	public Map<String, fsFileInfo> listFiles(String sourceDirectory, fsConnectionFileFilterInt theFileFilter, String eventConsumerId) throws Exception
	{
		// The filter is passed to the server listing and applied again below; a null result is
		// treated as a failed listing.
		fsFileInfo[] files = itsFtp.dir(sourceDirectory, theFileFilter);
		if (files == null)
			throw new Exception("Unable to list FTP directory [" + sourceDirectory + "]");
		Map<String, fsFileInfo> result = new HashMap<>();
		for (fsFileInfo f : files)
		{
			if (theFileFilter == null || theFileFilter.accept(f))
				result.put(f.getFilename(), f);
		}
		return result;
	}

	@Override
	public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath) throws Exception
	{
		// get takes only a file name, so the session must first be in the source directory.
		itsFtp.chdir(sourceFile.getDirectory());
		itsFtp.setType(FtpConnectionInt.TRANSFER_MODE_BINARY);
		itsFtp.get(theLocalPath, sourceFile.getFilename());
		File local = new File(theLocalPath, sourceFile.getFilename());
		// Copies the remote modified time onto the local copy when it is known.
		if (sourceFile.getModifiedDate() != null)
			local.setLastModified(sourceFile.getModifiedDate().getTime());
		return new fsFileInfo(local);
	}

	/**
	 * ackDirectory goes unused; the source is deleted only after put returns, and any exception
	 * leaves it in place with no status returned.
	 */
	@Override
	public fsProcessStatus putFile(fsFileInfo sourceFile, String destDirectory, boolean deleteSource, String ackDirectory) throws Exception
	{
		fsProcessStatus status = new fsProcessStatus();
		itsFtp.chdir(destDirectory);
		itsFtp.setType(FtpConnectionInt.TRANSFER_MODE_BINARY);
		itsFtp.put(sourceFile.getPath(), sourceFile.getFilename());
		if (deleteSource)
			FileUtilities.deleteFile(sourceFile);
		status.setProcessSuccess();
		return status;
	}

	@Override
	public void writeData(String destDirectory, String theFilename, byte[] theData, Date theModifiedDateTime, fsFileLockInt theLock) throws Exception
	{
		// The temporary file is removed in finally, whether the upload succeeds or not; the
		// modified date and the lock go unused.
		Path temp = Files.createTempFile("fsftp", ".tmp");
		try
		{
			Files.write(temp, theData);
			itsFtp.chdir(destDirectory);
			itsFtp.setType(FtpConnectionInt.TRANSFER_MODE_BINARY);
			itsFtp.put(temp.toString(), theFilename);
		}
		finally
		{
			Files.deleteIfExists(temp);
		}
	}

	@Override
	public void deleteFile(String sourceDirectory, String theFilename) throws Exception
	{
		itsFtp.chdir(sourceDirectory);
		itsFtp.delete(theFilename);
	}

	@Override
	public void renameFile(String sourceDirectory, String theOldFilename, String destDirectory, String theNewFilename) throws Exception
	{
		// Paths are joined with '/'; relative ones resolve against the directory the last chdir
		// left.
		itsFtp.rename(sourceDirectory + "/" + theOldFilename, destDirectory + "/" + theNewFilename);
	}

	@Override
	public boolean exists(String sourceDirectory, String theFilename) throws Exception
	{
		return itsFtp.exists(sourceDirectory, theFilename);
	}

	@Override
	public boolean exists(fsFileInfo sourceFile) throws Exception
	{
		return itsFtp.exists(sourceFile);
	}

	@Override
	public void setBandwidthThrottle(int bytesPerSecond)
	{
		itsFtp.setBandwidthThrottle(bytesPerSecond);
	}

	@Override
	public void setTransferBufferSize(int transferBufferSize)
	{
		itsFtp.setTransferBufferSize(transferBufferSize);
	}
}
