package au.com.dorrodor.Common.FileSystem;

/**
 * Told by FilesystemManager when a data source stays inactive past its failover period, and when
 * its activity comes back.
 */
public interface fsInactivityEventListenerInt
{
	/**
	 * theDataSource is the data source whose inactivity passed its failover period.
	 */
	public void activateBackupDataSource(String theDataSource);

	public void deactivateBackupDataSource(String theDataSource);
}
