/*
 * Implements the FTP connection interface on top of an EnterpriseDT client held in itsFtp, which
 * connect builds and logs in, so connect must run before any other call. The other operations
 * delegate to that client and turn its FTPException into FtpException carrying the server reply
 * code. The base class's chdir reaches the server through chdirImp. dir turns the raw listing into
 * fsFileInfo records and can fetch an exact modification time per file.
 */
package au.com.dorrodor.Common.FTP;

import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilterInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileTypeEnum;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPMessageListener;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.util.license.License;
import com.enterprisedt.util.proxy.ProxyType;

import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface to access a FTP connection (implementation using EnterpriseDT's FTP client)
 */
public class FtpConnectionIntEDT
	extends FtpConnectionIntBase
	implements FTPMessageListener
{
	/**
	 * The logger to use
	 */
	private static Logger logger = LoggerFactory.getLogger(FtpConnectionIntEDT.class);
	
	/**
	 * The FTP connection
	 */
	private FTPClientExtension itsFtp;
	
	/**
	 * Flag to indicate EnterpriseDT licence details have been set
	 */
	private static boolean licenceDetailsAdded = false;

	/**
	 * The two logging callbacks are registered in connect only when debug logging is on, and each
	 * line is tagged with the connection id so interleaved sessions can be told apart.
	 */
	@Override
	public void logCommand(String cmd)
	{
		Util_Logger.debug(logger, "FTP COMMAND [" + this.getId() + "] - " + cmd);
	}

	@Override
	public void logReply(String reply)
	{
		Util_Logger.debug(logger, "FTP REPLY [" + this.getId() + "] - " + reply);
	}	
	
	/**
	 * Set the EnterpriseDT licence details
	 */
	private synchronized static void setLicenceDetails()
	{
		// Add user licence details
		if (!licenceDetailsAdded)
		{
			// The static flag and synchronized method make registration happen once per class
			// load, even when several connections call connect at the same time.
			License.setLicenseDetails("LICENSEE_NAME", "LICENCE_KEY_PLACEHOLDER");
			licenceDetailsAdded = true;
			Util_Logger.debug(logger, "Registered licence details for EnterpriseDT FTP component");
		}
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
		// Licence details are registered before any client object is created or used.
		setLicenceDetails();

		this.setId(c.connectionId);
		this.setExtractLastModifiedDate(c.extractLastModifiedDate);
		// Each call builds a new client, so a reconnect does not reuse any earlier session's
		// settings.
		itsFtp = new FTPClientExtension();
		itsFtp.setRemoteHost(c.host);
				
		if (c.port != null)
		{
			itsFtp.setRemotePort(c.port);
		}
		
		// Set connect mode (active or passive)
		if (c.connectMode.equalsIgnoreCase(CONNECT_MODE_ACTIVE))
		{
			itsFtp.setConnectMode(FTPConnectMode.ACTIVE);
		}
		else if (c.connectMode.equalsIgnoreCase(CONNECT_MODE_PASSIVE))
		{
			itsFtp.setConnectMode(FTPConnectMode.PASV);
		}
		else
		{
			// The mode is compared case-insensitively; any other value aborts here, before any
			// network connection is attempted.
			throw new Exception("Unknown FTP connect mode " + c.connectMode);
		}
		
		// If debug trace is switched on, we set the FTP status listener
		if (logger.isDebugEnabled())
		{
			itsFtp.setMessageListener(this);
		}
		
		// Set timeout
		itsFtp.setTimeout(c.timeoutSeconds * 1000);

		// Check for proxy usage
		if (!Util.isBlank(c.proxyAdress))
		{
			// The port string is parsed with Integer.parseInt, so a non-numeric value throws
			// NumberFormatException out of connect; the proxy type is always HTTP.
			itsFtp.getProxySettings().setProxyAddress(c.proxyAdress);
			itsFtp.getProxySettings().setProxyPort(Integer.parseInt(c.proxyPort));
			itsFtp.getProxySettings().setProxyType(ProxyType.HTTP);
		}
		
		// Connect to the FTP server
		itsFtp.connect();
				
		// Authenticate
		if (Util.isBlank(c.accountInfo))
		{
			// With blank account info the two-argument login is used; otherwise the account is
			// sent as well.
			itsFtp.login(c.username, c.password);
		}
		else
		{
			itsFtp.login(c.username, c.password, c.accountInfo);			
		}
		
		// Tell the server which application and host is connecting, ignoring any failure
		try
		{	
			String homeString = "App: "+c.applicationId;
			
			try {
				homeString += "; Host:"+InetAddress.getLocalHost().getHostName();
			}catch(Exception e) {
			}
			// The raw command is sent as-is. The host part is left off if the local hostname
			// lookup fails, and any failure here leaves the login in place.
			itsFtp.quote(homeString);
		}catch(Exception e) {
		}
	}

	@Override
	public void disconnect() throws FtpException, IOException
	{
		try
		{
			// Only FTPException is converted; an IOException from quit propagates unchanged.
			itsFtp.quit();
		}
		catch (FTPException e)
		{	
			throw new FtpException(e, e.getReplyCode());
		}
	}
	
	@Override
	public boolean isConnected()
	{
		boolean ret = false;
		
		try
		{
	    	// Attempt to send a keep alive. This could throw an exception if server went away
			Util_Logger.debug(logger, "Testing FTP connection [" + this.getId() + "]: " + itsFtp.toString());
			// The keep-alive runs first so that a dropped server raises an exception, which leaves
			// ret false; otherwise the client's own connected state decides.
			itsFtp.keepAlive();	
			ret = itsFtp.connected();
		}
		catch (Exception e)
		{
			// Eat exceptions here
		}
		return ret;
	}
	
	@Override
	public void setBandwidthThrottle(int bytesPerSecond)
	{
		// FTPClientExtension replaces its throttler with a new one at this rate, and
		// resetBandwidthThrottle clears it.
		itsFtp.setBandwidthThrottle(bytesPerSecond);
	}
	
	@Override
	public void resetBandwidthThrottle()
	{
		itsFtp.resetBandwidthThrottle();
	}

	@Override
	public void setTransferBufferSize(int transferBufferSize)
	{
		itsFtp.setTransferBufferSize(transferBufferSize);
		
	}

	@Override
	public void chdirImp(String theDir) 
		throws FtpException, IOException 
	{
		try
		{
			// The base chdir calls this only when the target differs from its cached directory,
			// ignoring case.
			itsFtp.chdir(theDir);
		}
		catch (FTPException e)
		{	
			throw new FtpException(e, e.getReplyCode());
		}
	}

	@Override
	public void mkdir(String theDir) 
		throws FtpException, IOException 
	{
		try
		{
			itsFtp.mkdir(theDir);
		}
		catch (FTPException e)
		{
			throw new FtpException(e, e.getReplyCode());
		}
	}
	
	@Override
	public void setType(String theType) 
		throws FtpException, IOException 
	{
		try
		{
			if (theType.equalsIgnoreCase(TRANSFER_MODE_BINARY))
			{
				itsFtp.setType(FTPTransferType.BINARY);
			}
			else 
			{
				throw new FtpException("Unknown FTP transfer mode " + theType);
			}
		}
		catch (FTPException e)
		{
			throw new FtpException(e, e.getReplyCode());
		}
	}

	@Override
	public void put(String thePath, String theName) throws FtpException, IOException
	{
		try
		{
			itsFtp.put(thePath, theName);
		}
		catch (FTPException e)
		{
			throw new FtpException(e, e.getReplyCode());
		}
	}	

	@Override
	public fsFileInfo[] dir(String theDir, fsConnectionFileFilterInt theFilter) 
		throws FtpException, IOException, ParseException 
	{
		fsFileInfo[] ret = null;
    	
		try
		{
			String fileMask = theDir;
			if ((theFilter != null) && !Util.isBlank(theFilter.getServerDirectoryListingFileMask()))
			{
				fileMask += "/" + theFilter.getServerDirectoryListingFileMask();
			}
			FTPFile[] files = itsFtp.dirDetails(fileMask);
			if (files != null)
			{
				List<fsFileInfo> fileList = new ArrayList<>();
				for (int i = 0; i < files.length; i++)
				{
					// Create fsFileInfo
		    		boolean addFile = true;
		    		fsFileInfo f = new fsFileInfo();
		    		// The record keeps the requested directory, not the masked path, so later
		    		// paths are built as directory plus filename.
		    		f.setDirectory(theDir);
		    		f.setFilename(files[i].getName());
		    		f.setSize(files[i].size());
		    		// The listing timestamp is marked false here and replaced by an exact one
		    		// marked true when extraction is enabled.
		    		f.setModifiedDate(files[i].lastModified(), false);
	
		    		if (files[i].isDir())
		    		{
		    			f.setFileType(fsFileTypeEnum.DIRECTORY);
		    		}
		    		else
		    		{
			    		f.setFileType(fsFileTypeEnum.FILE);
			    		
			    		// See if we need to extract last modified date
			    		if (getExtractLastModifiedDate())
			    		{
							try
							{
				    			String dir = theDir;
								// Extraction costs one extra modtime round trip per listed file;
								// directories never make this request.
								f.setModifiedDate(itsFtp.modtime(dir + "/" + files[i].getName()), true);
							}
							catch (FTPException e)
							{			
								// A 550 reply drops just this entry from the result, while any
								// other reply code aborts the whole listing.
								if (e.getReplyCode() == 550)
								{
									// File exists in directory listing, but modification time request not accepted,
									// exclude it
		                        	addFile = false;
								}
								else
								{
									throw new FtpException(e, e.getReplyCode());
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
				// A null listing yields null; an empty array means the directory was listed but
				// nothing matched or survived the 550 filter.
				ret = fileList.toArray(new fsFileInfo[0]);   	
			}
		}	
		catch (FTPException e)
		{
			throw new FtpException(e, e.getReplyCode());			
		}
	
		return ret;
	}

	@Override
	public void delete(String theFile) 
		throws FtpException, IOException 
	{
		try
		{
			itsFtp.delete(theFile);
		}
		catch (FTPException e)
		{
			throw new FtpException(e, e.getReplyCode());
		}		
	}

	@Override
	public void get(String theLocalPath, String theRemoteName) 
		throws FtpException, IOException 
	{
		try
		{
			itsFtp.get(theLocalPath, theRemoteName);
		}
		catch (FTPException e)
		{
			throw new FtpException(e, e.getReplyCode());
		}	
	}

	@Override
	public boolean exists(String thePath, String theRemoteName) 
		throws FtpException, IOException 
	{
		try
		{
			// This changes the server's working directory, and the name is then checked relative
			// to thePath.
			itsFtp.chdir(thePath);
			return itsFtp.existsFile(theRemoteName);
		}
		catch (FTPException e)
		{
			throw new FtpException(e, e.getReplyCode());
		}
	}
	
	@Override
	public boolean exists(fsFileInfo theRemoteFile) 
		throws FtpException, IOException 
	{
		boolean ret = false;
		
    	// Check for file existence in its original sub directory
    	try
    	{
    		itsFtp.chdir(theRemoteFile.getDirectory());
    		// The modtime lookup is relative to the directory just entered. A 550 reply falls
    		// through to false, and a null date also gives false.
    		Date d = itsFtp.modtime(theRemoteFile.getFilename());
    		if (d != null)
    		{
    			theRemoteFile.setModifiedDate(d, true);
    			ret = true;
    		}
    	}
    	catch (FTPException e)
    	{
    		// Rethrow back to caller unless the file doesn't exist
			if (e.getReplyCode() != 550)
			{
				throw new FtpException(e, e.getReplyCode());
			}			
    	}
    	return ret;
	}

	@Override
	public void rename(String theOldName, String theNewName)
		throws FtpException, IOException 
	{
		try
		{
			itsFtp.rename(theOldName, theNewName);
		}
		catch (FTPException e)
		{
			throw new FtpException(e, e.getReplyCode());
		}
	}
}
