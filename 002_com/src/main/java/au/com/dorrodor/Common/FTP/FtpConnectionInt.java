package au.com.dorrodor.Common.FTP;

import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;

import java.io.IOException;
import java.text.ParseException;

/**
 * Interface to access a FTP connection
 */
public interface FtpConnectionInt
{
	/**
	 * Binary transfer type
	 */
	public static final String TRANSFER_MODE_BINARY = "binary";

	/**
	 * Active FTP connect mode
	 */
	public static final String CONNECT_MODE_ACTIVE = "active";

	/**
	 * Passive FTP connect mode
	 */
	public static final String CONNECT_MODE_PASSIVE = "passive";

	/**
	 * Try and connect to the specified FTP server
	 * 
	 * @param c	The FTP config
	 */
	public void connect(FtpConfig c) throws Exception;

	/**
	 * Get the connection id
	 * 
	 * @return The connection id
	 */
	public String getId();

	/**
	 * Disconnect from the FTP server
	 */
	public void disconnect() throws FtpException, IOException;

	/**
	 * Check connection status
	 * 
	 * @return True if connected
	 */
	public boolean isConnected();
	
	/**
	 * Set the bandwidth limit
	 * 
	 * @param bytesPerSecond	Max bandwidth
	 */
	void setBandwidthThrottle(int bytesPerSecond);
	
	/**
	 * Set the transfer buffer size
	 * 
	 * @param transferBufferSize	Transfer buffer size
	 */
	void setTransferBufferSize(int transferBufferSize);
	
	/**
	 * Reset the bandwidth throttle
	 */
	public void resetBandwidthThrottle();

	/**
	 * Set the current directory
	 * 
	 * @param theDir	The new dir
	 */
	public void chdir(String theDir) throws FtpException, IOException;

	/**
	 * Make a directory
	 * 
	 * @param theDir	The new dir to create
	 */
	public void mkdir(String theDir) throws FtpException, IOException;

	/**
	 * Set the transfer type
	 * 
	 * @param theType	The transfer type ("binary")
	 */
	public void setType(String theType)  throws FtpException, IOException;

	/**
	 * Put a file to the FTP server
	 * 
	 * @param thePath	The source path on the local machine
	 * @param theName	The target filename on the server
	 */
	public void put(String thePath, String theName)  throws FtpException, IOException;	

	/**
	 * List the files in the specified remote directory
	 * 
	 * @param theDir	The remote directory
	 * @param theFilter	Filters used to select directory listing
	 * @return A list of remote files (or null if the remote directory doesn't exist)
	 */
	public fsFileInfo[] dir(String theDir, fsConnectionFileFilterInt theFilter) throws FtpException, IOException, ParseException;

	/**
	 * Delete a remote file
	 * 
	 * @param theFile	The filename to delete
	 */
	public void delete(String theFile) throws FtpException, IOException;

	/**
	 * Get a file from the FTP server
	 * 
	 * @param theLocalPath	The local path to store file
	 * @param theRemoteName	The name of the file on the server
	 */
	public void get(String theLocalPath, String theRemoteName) throws FtpException, IOException;

	/**
	 * Check if a file exists on the server
	 * 
	 * @param thePath	The path on the server
	 * @param theRemoteName The filename on the server
	 * @return True if the file exists
	 */
	public boolean exists(String thePath, String theRemoteName) throws FtpException, IOException;

	/**
	 * Check if a file exists on the server, reset the file info with the specified filetime
	 * 
	 * @param theRemoteFile The file info on the server
	 * @return True if the file exists
	 */
	public boolean exists(fsFileInfo theRemoteFile) throws FtpException, IOException;

	/**
	 * Rename a file
	 * 
	 * @param theOldName	The old filename
	 * @param theNewName	The new filename
	 */
	public void rename(String theOldName, String theNewName) throws FtpException, IOException;
}
