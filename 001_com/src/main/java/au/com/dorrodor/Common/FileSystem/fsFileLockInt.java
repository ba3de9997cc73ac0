package au.com.dorrodor.Common.FileSystem;

/**
 * A lock held on a file while it is processed, attached to its fsFileInfo.
 */
public interface fsFileLockInt
{
	/** True while the lock is held */
	public boolean isValid();

	/** False for connections that cannot lock files, whose files are then processed without a lock */
	public boolean implementsLock();

	/** Release the lock; a released lock stays invalid */
	public void release();

	/** Replace the contents of the locked file without giving up the lock */
	public void updateLockedFileContents(byte[] theData) throws Exception;
}
