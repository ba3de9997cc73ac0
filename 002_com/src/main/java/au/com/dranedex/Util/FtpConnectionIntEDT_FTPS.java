package au.com.dranedex.Util;

import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPMessageListener;
import com.enterprisedt.net.ftp.FTPTransferType;
import com.enterprisedt.net.ftp.ssl.SSLFTPClient;
import com.enterprisedt.util.license.License;
import com.enterprisedt.util.proxy.ProxyType;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FtpConnection implementation using EnterpriseDT using FTPS (SSL extension)
 */
public class FtpConnectionIntEDT_FTPS extends FtpConnectionIntBase implements FTPMessageListener
{
	/**
	 * Debug logging here also controls whether the FTP exchange listener is attached in connect.
	 */
	private static Logger logger = LoggerFactory.getLogger(FtpConnectionIntEDT_FTPS.class);
	
	// FTP class
	private SSLFTPClient itsFtp;
	
	// Has licensing details been set?
	private static boolean licenceDetailsAdded = false;
	
	/**
	 * Logging for FTP commands
	 */
	public void logCommand(String message)
	{
		Util_Logger.debug(logger, "FTP COMMAND ["+getId()+"] - "+message); 
	}
	 
	/**
	 * Logging for FTP replies
	 */
	public void logReply(String message)
	{
		Util_Logger.debug(logger, "FTP REPLY ["+getId()+"] - "+message);
	}
	
	/**
	 * Sets licence details for EDT component
	 */
	private synchronized void setLicenceDetails()
	{
		if(!licenceDetailsAdded)
		{
		    // Set once per class loader and kept separate from the flag in FtpConnectionIntEDT.
		    License.setLicenseDetails("LICENSEE_PLACEHOLDER", "LICENSE_KEY_PLACEHOLDER");
		    licenceDetailsAdded = true;
			Util_Logger.debug(logger, "Registered licence details for EnterpriseDT FTP component");
		}
	}
	
	public String toString()
	{
		return getId();
	}
	
	/**
	 * Unlike the plain client, the connect mode is set after connect(), and timeout and login
	 * follow the TLS negotiation.
	 */
	public void connect(String itsHost, Integer itsPort, String itsUser, String itsPassword, String itsAccount, String itsProxyAddress, String itsProxyPort, 
			int itsBlockingTimeout, String itsFtpMode, String itsId, String itsAppName, boolean itsExtractLastModifiedDate, boolean itsValidateServer, 
			String reserved1, String reserved2, String itsCaCertificate, boolean itsUseImplicitFtps)
			throws Exception
	{
		// Set licence details
		setLicenceDetails();
		// Set Id
		setId(itsId);
		// Tell connection whether to extract last modified date
		setExtractLastModifiedDate(itsExtractLastModifiedDate);
		// FTP client object
		itsFtp = new SSLFTPClient();
		// Set host & port
		itsFtp.setRemoteHost(itsHost);
		// If set non-standard port
		if(itsPort!=null) itsFtp.setRemotePort(itsPort);

		///////////////////////////////////////////////////////////////////////////////////
		// Immediate changes for FTPS
		///////////////////////////////////////////////////////////////////////////////////
		
		// Implicit FTPS
		itsFtp.setImplicitFTPS(itsUseImplicitFtps);
		
		// Set validate server certificate flag - must be set before connecting
		itsFtp.setValidateServer(itsValidateServer);
		
		// If CA Cert is set, import it
		if(!Util.isBlank(itsCaCertificate))
		{
			// Loads the PEM file into the root store used to check the server certificate.
			itsFtp.getRootCertificateStore().importPEMFile(itsCaCertificate);
		}

		///////////////////////////////////////////////////////////////////////////////////
		// End of FTPS changes
		///////////////////////////////////////////////////////////////////////////////////

		// Set proxy details
		if(!Util.isBlank(itsProxyAddress))
		{
			itsFtp.getProxySettings().setProxyAddress(itsProxyAddress);
			// Throws NumberFormatException if an address is set but the port is missing or not
			// numeric.
			itsFtp.getProxySettings().setProxyPort(Integer.parseInt(itsProxyPort));
			itsFtp.getProxySettings().setProxyType(ProxyType.HTTP);
		}

		// Connect
		itsFtp.connect();
		
		// Set connection mode (ACTIVE or PASV)
		if(itsFtpMode.equalsIgnoreCase("active"))
		{
			itsFtp.setConnectMode(FTPConnectMode.ACTIVE);
		}
		else if(itsFtpMode.equalsIgnoreCase("passive"))
		{
			itsFtp.setConnectMode(FTPConnectMode.PASV);
		}
		else
		{
			throw new Exception("Unknown FTP connect mode "+itsFtpMode);
		}
		
		// Add message listener (prints all FTP protocol exchanges) if set to debug
		if(logger.isDebugEnabled()) itsFtp.setMessageListener(this);
		
		// In implicit mode the channel is already encrypted; a failed request for private data
		// protection is ignored. In explicit mode AUTH TLS must succeed or connect throws.
		if (itsUseImplicitFtps)
		{
		    // try private protection level for the data channel
			try
			{
		    itsFtp.auth('P');
			}
			catch(FTPException e2)
			{
				// Ignore
		    }
		}
		else
		{
		    // Explicit FTPS using TLS
		    itsFtp.auth("TLS");
		    // private protection level for the data channel
		    itsFtp.auth('P');
		}
	
		// Set timeout for blocking operations (convert seconds to milliseconds)
		itsFtp.setTimeout(itsBlockingTimeout*1000);
		
		// Set application Id
		itsFtp.setId(itsAppName);
		
		// Now we login
		itsFtp.login(itsUser, itsPassword);
	}
	
	public void disconnect()
	throws FtpException, IOException
	{
		try
		{
			itsFtp.quit();
		}
		catch(FTPException e)
		{
			throw new FtpException(e, e.getReplyCode());
		}
	}
	
	public boolean isConnected()
	{	
		boolean itsConnected = false;
		try
		{
			Util_Logger.debug(logger, "Testing FTP connection "+itsFtp.toString());
			itsFtp.keepAlive();
			itsConnected = itsFtp.connected();
		}
		catch(Exception e)
		{
			// Do nothing
		}
		return itsConnected;
	}
	
	public void setBandwidthThrottle(int itsKBs)
	{
		itsFtp.setMaxTransferRate(itsKBs);
	}
	public void resetBandwidthThrottle()
	{
		// Minus one removes the transfer rate limit.
		itsFtp.setMaxTransferRate(-1);
	}
	
	public void setTransferBufferSize(int itsSize)
	{
		itsFtp.setTransferBufferSize(itsSize);
	}

	public void chdirImp(String itsDir)
	throws FtpException, IOException
	{
		try
		{
			itsFtp.chdir(itsDir);
		}
		catch(FTPException e)
		{
			throw new FtpException(e, e.getReplyCode());
		}
	}

	public void mkdir(String itsDir)
			throws FtpException, IOException
	{
		try
		{
			itsFtp.mkdir(itsDir);
		}
		catch(FTPException e)
		{
			throw new FtpException(e, e.getReplyCode());
		}
	}

	public void setType(String itsType)
			throws FtpException, IOException
	{
		try
		{
			if(itsType.equalsIgnoreCase("binary"))
			{
				itsFtp.setType(FTPTransferType.BINARY);
			}
			else
			{
				throw new FtpException("Unknown FTP transfer mode "+itsType);
			}
		}
		catch(FTPException e)
		{
			throw new FtpException(e, e.getReplyCode());
		}
	}

	public void put(String itsSourceFile, String itsTargetFile)
			throws FtpException, IOException
	{
		try
		{
			itsFtp.put(itsSourceFile, itsTargetFile);
		}
		catch(FTPException e)
		{
			throw new FtpException(e, e.getReplyCode());
		}
	}

	public FtpFileInfo[] dir(String itsTargetDir, String itsMask)
			throws FtpException, IOException, ParseException
	{
		// A null listing returns null, not an empty array.
		FtpFileInfo[] itsFiles = null;
		try
		{
			String itsDir = itsTargetDir;
			if(!Util.isBlank(itsMask)) itsDir = itsDir + "/" + itsMask;
			FTPFile[] itsFileInfo = itsFtp.dirDetails(itsDir);
			if(itsFileInfo!=null)
			{
				itsFiles = new FtpFileInfo[itsFileInfo.length]; 
				for(int i=0;i<itsFileInfo.length;i++)
				{
					FtpFileInfo itsInfo = new FtpFileInfo();
					itsInfo.setDirectory(itsTargetDir);
					itsInfo.setFilename(itsFileInfo[i].getName());
					// Size already as long
					itsInfo.setSize(itsFileInfo[i].size());
					// Store date from listing, but as not 'proper' date let's know by marking not valid
					itsInfo.setModifiedDate(itsFileInfo[i].lastModified(), false);
					// Is it a file or a directory?
					if(itsFileInfo[i].isDir())
					{
						itsInfo.setFileType(FtpFileTypeEnum.DIRECTORY);
					}
					else
					{
						itsInfo.setFileType(FtpFileTypeEnum.FILE);
						// Determine last modified date for file (DON'T do for directory entries!).
						if(getExtractLastModifiedDate()) itsInfo.setModifiedDate(itsFtp.modtime(itsTargetDir+"/"+itsFileInfo[i].getName()), true);
					}
					// Store
					itsFiles[i] = itsInfo;
				}
			}
		}
		catch(FTPException e)
		{
			throw new FtpException(e, e.getReplyCode());
		}
		// Return
		return itsFiles;
	}

	public void delete(String itsTargetFile)
			throws FtpException, IOException
	{
		try
		{
			itsFtp.delete(itsTargetFile);
		}
		catch(FTPException e)
		{
			throw new FtpException(e, e.getReplyCode());
		}
	}

	public void get(String itsSourceFile, String itsTargetFile)
			throws FtpException, IOException
	{
		try
		{
			itsFtp.get(itsSourceFile, itsTargetFile);
		}
		catch(FTPException e)
		{
			throw new FtpException(e, e.getReplyCode());
		}
	}
	
	public boolean exists(String itsPath, String itsFileName)
	throws FtpException, IOException
	{
		try
		{
			itsFtp.chdir(itsPath);
			return itsFtp.existsFile(itsFileName);
		}		
		catch(FTPException e)
		{
			throw new FtpException(e, e.getReplyCode());
		}
	}

	public boolean exists(FtpFileInfo itsFileInfo)
	throws FtpException, IOException
	{
		// Leaves the working directory at the file's directory. Reply 550 returns false; other
		// codes are rethrown.
		boolean itsExists = false;
		try
		{
			// Change dir
			itsFtp.chdir(itsFileInfo.getDirectory());
			
			Date itsModifiedDate = itsFtp.modtime(itsFileInfo.getFilename());
			if(itsModifiedDate!=null)
			{
				itsFileInfo.setModifiedDate(itsModifiedDate, true);
				itsExists = true;
			}
		}		
		catch(FTPException e)
		{
      // 550 is normal file not found error, so return false only for other errors
      if(e.getReplyCode()!=550)
        throw new FtpException(e, e.getReplyCode());
		}
		return itsExists;
	}

	public void rename(String itsCurrentName, String itsNewName)
	throws FtpException, IOException
	{
		try
		{
			itsFtp.rename(itsCurrentName, itsNewName);
		}		
		catch(FTPException e)
		{
			throw new FtpException(e, e.getReplyCode());
		}
		
	}
}
