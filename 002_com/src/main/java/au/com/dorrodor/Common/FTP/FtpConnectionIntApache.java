package au.com.dorrodor.Common.FTP;

import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileTypeEnum;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface to access a FTP connection (implementation using Apache Commons Net)
 */
public class FtpConnectionIntApache
	extends FtpConnectionIntBase
{
	/**
	 * The logger to use
	 */
	private static Logger logger = LoggerFactory.getLogger(FtpConnectionIntApache.class);
	
	/**
	 * The FTP connection
	 */
	private FTPClient itsFtp;
	
	/**
	 * Flag to indicate whether the bandwidth warning has been logged
	 */
	private boolean itsLoggedBandwidthWarning = false;
	
	/**
	 * Date format used to parse modification dates
	 */
	private SimpleDateFormat modTimeDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	{
		modTimeDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Short description of the class
	 * 
	 * @return A short description of the class
	 */
	public String toString()
	{
		return this.getId();
	}

	@Override
	public void connect(FtpConfig c)
		throws Exception
	{
		this.setId(c.connectionId);
		this.setExtractLastModifiedDate(c.extractLastModifiedDate);
		
		// If a proxy was specified, use it 
		if (Util.isBlank(c.proxyAdress))
		{
			itsFtp = new FTPClient();			
		}
		else
		{
			// Only the proxy port is parsed here, so a proxy address with a blank or non-numeric
			// port fails with NumberFormatException before any connection is made.
			itsFtp = new FTPHTTPClient(c.proxyAdress, Integer.parseInt(c.proxyPort), c.username, c.password);			
		}
				
		// If debug trace is switched on, we set the FTP status listener
		if (logger.isDebugEnabled())
		{
			// The listener is attached only when debug is on at connect time; turning on debug
			// later gives no protocol trace for this connection.
			itsFtp.addProtocolCommandListener(new PrintCommandListener(logger, this.getId()));
		}
		
		// Try and connect to the FTP server
		if (c.port == null)
		{
			itsFtp.connect(c.host);
		}
		else
		{
			itsFtp.connect(c.host, c.port);			
		}
		
		// Set connect mode (active or passive)
		if (c.connectMode.equalsIgnoreCase(CONNECT_MODE_ACTIVE))
		{
			itsFtp.enterLocalActiveMode();
		}
		else if (c.connectMode.equalsIgnoreCase(CONNECT_MODE_PASSIVE))
		{
			itsFtp.enterLocalPassiveMode();
		}
		else
		{
			throw new Exception("Unknown FTP connect mode " + c.connectMode);
		}
		
		// Set timeout
		itsFtp.setDataTimeout(Duration.ofSeconds(c.timeoutSeconds));
						
		// Authenticate; a refused login fails the connection with the server's reply
		if (!itsFtp.login(c.username, c.password))
		{
			FtpException e = new FtpException("Failed to log in as " + c.username + ": " + itsFtp.getReplyString()
					+ ", FTP reply code = " + itsFtp.getReplyCode(), itsFtp.getReplyCode());
			itsFtp.disconnect();
			throw e;
		}

		// Tell the server which application and host is connecting, ignoring any failure
		try
		{
			// Example: applicationId "X" on host "h" sends "App: X; Host:h". If the host name
			// lookup fails, "App: X" is sent alone.
			String homeString = "App: "+c.applicationId;
			
			try {
				homeString += "; Host:"+InetAddress.getLocalHost().getHostName();
			}catch(Exception e) {
				
			}
			itsFtp.sendCommand(homeString);
		}
		catch(Exception e) 
		{
		}
	}
		
	@Override
	public void disconnect() throws FtpException, IOException
	{
		try
		{
			itsFtp.disconnect();
		}
		catch (Exception e)
		{	
			// The reply code is the last one the client saw, which may belong to an earlier
			// command.
			throw new FtpException(e, itsFtp.getReplyCode());
		}
	}
	
	@Override
	public boolean isConnected()
	{
		boolean ret = false;
		
		try
		{
			// Check if not connected, don't send a NOOP
			ret = itsFtp.isConnected();
			if (ret)
			{
				// Send a NOOP
				ret = itsFtp.sendNoOp();
			}
		}
		catch (Exception e)
		{
			// Eat exceptions here
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Log a warning indicating lack of bandwidth throttle support
	 */
	private void logBandwidthWarning()
	{
		if (!itsLoggedBandwidthWarning)
		{
			Util_Logger.warning(logger, "Bandwidth throttling not supported in Apache FTP provider");
			itsLoggedBandwidthWarning = true;
		}
	}
	
	@Override
	public void setBandwidthThrottle(int bytesPerSecond)
	{
		// The limit is ignored; the warning is logged once per connection object.
		logBandwidthWarning();
	}
	
	@Override
	public void resetBandwidthThrottle()
	{
		
	}

	@Override
	public void setTransferBufferSize(int transferBufferSize)
	{
		Util_Logger.warning(logger, "Transfer buffer size not supported in Apache FTP provider");
	}

	@Override
	public void chdirImp(String theDir) 
		throws FtpException, IOException 
	{
		boolean ok = false;
		
		try
		{
			// A false return with no exception means the server refused the change, so the reply
			// text is added to the thrown message.
			ok = itsFtp.changeWorkingDirectory(theDir);
		}
		catch (Exception e)
		{	
			throw new FtpException(e, itsFtp.getReplyCode());
		}
		
		if (!ok)
		{
			throw new FtpException("Failed to change directory to " + theDir + 
					": " + itsFtp.getReplyString()	+ ", FTP reply code = " + itsFtp.getReplyCode(),
					itsFtp.getReplyCode());
		}
	}

	@Override
	public void mkdir(String theDir)
	    throws FtpException, IOException
	{
		boolean ok = false;
		
		try
		{
			ok = itsFtp.makeDirectory(theDir);
		}
		catch (Exception e)
		{
			throw new FtpException(e, itsFtp.getReplyCode());
		}
		
		if (!ok)
		{
			throw new FtpException("Failed to make directory to " + theDir + 
					": " + itsFtp.getReplyString()	+ ", FTP reply code = " + itsFtp.getReplyCode(),
					itsFtp.getReplyCode());
		}
	}
	
	@Override
	public void setType(String theType) 
		throws FtpException, IOException 
	{
		boolean ok = false;

		if (theType.equalsIgnoreCase(TRANSFER_MODE_BINARY))
		{
			try
			{
				ok = itsFtp.setFileType(FTPClient.BINARY_FILE_TYPE);
			}
			catch (Exception e)
			{
				throw new FtpException(e, itsFtp.getReplyCode());
			}
			
			if (!ok)
			{
				throw new FtpException("Failed to set transfer type to " + theType + 
						": " + itsFtp.getReplyString()	+ ", FTP reply code = "	+ itsFtp.getReplyCode(),
						itsFtp.getReplyCode());
			}
		}
		else
		{
			throw new FtpException("Unknown FTP transfer mode " + theType);
		}
	}

	@Override
	public void put(String thePath, String theName) throws FtpException, IOException
	{
		boolean ok = false;
		
		try (FileInputStream fis = new FileInputStream(thePath))
		{
			ok = itsFtp.storeFile(theName, fis);
		}
		catch (Exception e)
		{
			throw new FtpException(e, itsFtp.getReplyCode());
		}
		
		if (!ok)
		{
			throw new FtpException("Failed to put file " + theName + 
					": " + itsFtp.getReplyString()	+ ", FTP reply code = " + itsFtp.getReplyCode(),
					itsFtp.getReplyCode());
		}
	}	

	@Override
	public fsFileInfo[] dir(String theDir, fsConnectionFileFilterInt theFilter) 
		throws FtpException, IOException 
	{
		fsFileInfo[] ret = null;
    	
		try
		{
			String fileMask = theDir;
			if ((theFilter != null) && !Util.isBlank(theFilter.getServerDirectoryListingFileMask()))
			{
				fileMask += "/" + theFilter.getServerDirectoryListingFileMask();
			}
			FTPFile[] files = itsFtp.listFiles(fileMask);
			if (files != null)
			{
				List<fsFileInfo> fileList = new ArrayList<>();
				for (int i = 0; i < files.length; i++)
				{
					// Create fsFileInfo
		    		boolean addFile = true;
		    		fsFileInfo f = new fsFileInfo();
		    		f.setDirectory(theDir);
		    		f.setFilename(files[i].getName());
		    		f.setSize(files[i].getSize());
		    		// This is the listing timestamp, flagged false; it may be replaced below by
		    		// the server modification time, flagged true.
		    		f.setModifiedDate(files[i].getTimestamp().getTime(), false);
	
		    		if (files[i].isDirectory())
		    		{
		    			f.setFileType(fsFileTypeEnum.DIRECTORY);
		    		}
		    		else
		    		{
			    		f.setFileType(fsFileTypeEnum.FILE);
			    		
			    		// See if we need to extract last modified date
			    		if (getExtractLastModifiedDate())
			    		{
							// The modification time of the file in the format YYYYMMDDHHMMSS
							try
							{
				    			String dir = theDir;
								String fullPath = dir + "/" + files[i].getName();
								String modTimeStr = itsFtp.getModificationTime(fullPath);
				    			if (!Util.isBlank(modTimeStr))
				    			{
				    				// The text after the first space is parsed; with no space,
				    				// indexOf gives -1 and the whole string is parsed. Example:
				    				// "213 20240101120000" parses "20240101120000".
				    				Date d = modTimeDateFormat.parse(modTimeStr.substring(modTimeStr.indexOf(" ") + 1));
				    				f.setModifiedDate(d, true);
				    			}
							}
							catch (Exception e)
							{			
								// A 550 reply drops only this entry from the result; any other
								// failure aborts the whole listing.
								if (itsFtp.getReplyCode() == 550)
								{
									// File exists in directory listing, but modification time request not accepted,
									// exclude it
		                        	addFile = false;
								}
								else
								{
									throw new FtpException(e, itsFtp.getReplyCode());
								}
							}
			    		}
		    		}

		    		// Add file if not excluded from above
		    		if (addFile)
		    		{   				
		    			fileList.add(f);
		    		}
				}
				// An empty listing gives an empty array; null is returned only when the client
				// returns no array.
				ret = fileList.toArray(new fsFileInfo[0]);   	
			}
		}	
		catch (Exception e)
		{
			throw new FtpException(e, itsFtp.getReplyCode());			
		}
	
		return ret;
	}

	@Override
	public void delete(String theFile) 
		throws FtpException, IOException 
	{
		boolean ok = false;
		
		try
		{
			ok = itsFtp.deleteFile(theFile);
		}
		catch (Exception e)
		{
			throw new FtpException(e, itsFtp.getReplyCode());
		}
		
		if (!ok)
		{
			throw new FtpException("Failed to delete file " + theFile + 
					": "+ itsFtp.getReplyString() + ", FTP reply code = " + itsFtp.getReplyCode(),
					itsFtp.getReplyCode());
		}
	}

	@Override
	public void get(String theLocalPath, String theRemoteName) 
		throws FtpException, IOException 
	{
		boolean ok = false;
		
   		// Open and write to the local file
		try (FileOutputStream fos = new FileOutputStream(theLocalPath + "/" + theRemoteName))
		{
			ok = itsFtp.retrieveFile(theRemoteName, fos);
		}
		catch (Exception e)
		{
			throw new FtpException(e, itsFtp.getReplyCode());
		}
		
		if (!ok)
		{
			throw new FtpException("Failed to get file " + theRemoteName + 
					": " + itsFtp.getReplyString() + ", FTP reply code = " + itsFtp.getReplyCode(),
					itsFtp.getReplyCode());
		}
	}
	
	@Override
	public boolean exists(String thePath, String theRemoteName) 
		throws FtpException
	{
   		boolean ret = false;
   		
		try
		{
			// Existence of a file is taken as "listing returned at least one entry"; a listing of a
			// missing file that comes back as an empty array counts as false. With no name, the
			// folder itself is checked and a non-null listing counts as true.
			fsFileInfo[] found = dir(thePath + "/" + theRemoteName, null);
			ret = found != null && (found.length > 0 || theRemoteName == null);
		}
		catch (Exception e)
		{
			throw new FtpException(e, itsFtp.getReplyCode());
		}
   		
   		return ret;
	}
	
	@Override
	public boolean exists(fsFileInfo theRemoteFile) throws FtpException, IOException
	{
   		boolean ret = false;
   		
		try
		{
   			String fullPath = theRemoteFile.getDirectory() + "/" + theRemoteFile.getFilename();
			
   			// The modification time of the file in the format YYYYMMDDHHMMSS
			String modTimeStr = itsFtp.getModificationTime(fullPath);
   			if (!Util.isBlank(modTimeStr))
   			{
   				// Same parse as in dir: the reply code prefix up to the first space is skipped.
   				Date d = modTimeDateFormat.parse(modTimeStr.substring(modTimeStr.indexOf(" ") + 1));
   				theRemoteFile.setModifiedDate(d, true);
   				ret = true;
   			}
		}
		catch (Exception e)
		{
			throw new FtpException(e, itsFtp.getReplyCode());
		}
 		
   		return ret;
	}

	@Override
	public void rename(String theOldName, String theNewName)
		throws FtpException 
	{
		boolean ok = false;
		
		try
		{
			// A false result means the server refused the rename without an exception.
			ok = itsFtp.rename(theOldName, theNewName);
		}
		catch (Exception e)
		{			
			throw new FtpException(e, itsFtp.getReplyCode());
		}
		
		if (!ok)
		{
			throw new FtpException("Failed to rename file " + theOldName + " to " + theNewName + 
					": " + itsFtp.getReplyString() + ", FTP reply code = " + itsFtp.getReplyCode(),
					itsFtp.getReplyCode());
		}
	}
}
