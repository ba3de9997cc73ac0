package au.com.dorrodor.Common.FileSystem;

/**
 * Lock of a connection that cannot lock files: files are processed without one.
 */
public class fsFileLockNone implements fsFileLockInt
{
	public fsFileLockNone()
	{
	}

	@Override
	public boolean isValid()
	{
		// Always valid, so files are never skipped for want of a lock.
		return true;
	}

	@Override
	public boolean implementsLock()
	{
		return false;
	}

	@Override
	public void release()
	{
		// nothing is held
	}

	@Override
	public void updateLockedFileContents(byte[] theData) throws Exception
	{
		// Callers must check implementsLock() before writing through a lock.
		throw new Exception("No file is locked, so its contents cannot be updated through the lock");
	}
}
