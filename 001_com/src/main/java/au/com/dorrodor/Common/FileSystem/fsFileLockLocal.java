package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operating system lock on a local file, held through an open channel until released.
 */
public class fsFileLockLocal implements fsFileLockInt
{
	private static Logger logger = LoggerFactory.getLogger(fsFileLockLocal.class);

	private RandomAccessFile itsFile;
	private FileLock itsLock;

	public fsFileLockLocal()
	{
	}

	/**
	 * Lock the file (created if missing) and attach this lock to it. When another process holds the
	 * file the attached lock is invalid, so the file is not processed (fsFileInfo.canProcessLockCheck).
	 */
	public fsFileLockInt lockFile(fsFileInfo theFile)
	{
		try
		{
			// "rw" creates the file when it is missing.
			itsFile = new RandomAccessFile(new File(theFile.getPath()), "rw");
			// tryLock returns null when another process holds the lock; a lock already held in
			// this JVM throws and is caught below.
			itsLock = itsFile.getChannel().tryLock();
		}
		catch (Exception e)
		{
			Util_Logger.warning(logger, "Unable to lock file [" + theFile.getPath() + "]: " + e.getMessage());
			itsLock = null;
		}
		// Closing the file means a failed lock keeps no handle open; this invalid lock is still
		// attached.
		if (itsLock == null)
			release();
		theFile.setLockData(this);
		return this;
	}

	@Override
	public boolean isValid()
	{
		return itsLock != null && itsLock.isValid();
	}

	@Override
	public boolean implementsLock()
	{
		return true;
	}

	@Override
	public void release()
	{
		try
		{
			if (itsLock != null && itsLock.isValid())
				itsLock.release();
			if (itsFile != null)
				itsFile.close();
		}
		catch (Exception e)
		{
			Util_Logger.warning(logger, "Error releasing file lock: " + e.getMessage());
		}
		itsLock = null;
		itsFile = null;
	}

	@Override
	public void updateLockedFileContents(byte[] theData) throws Exception
	{
		if (!isValid())
			throw new Exception("File lock is not held");
		FileChannel channel = itsFile.getChannel();
		// Truncated first so that shorter data leaves no tail of the old contents.
		channel.truncate(0);
		channel.write(ByteBuffer.wrap(theData), 0);
		// With true, the contents and metadata reach storage before returning.
		channel.force(true);
	}
}
