package au.com.dorrodor.Common.FTP;

import au.com.dorrodor.Common.Java.Util;

import java.io.IOException;

/**
 * Base class implementing common features of the FtpConnectionInt interface
 */
public abstract class FtpConnectionIntBase
	implements FtpConnectionInt
{
	/**
	 * The connection id
	 */
	private String itsId;
	
	/**
	 * True to extract last modified date of each file during a directory listing
	 */
	private boolean itsExtractLastModifiedDate;
	
	/**
	 * The current working directory
	 */
	private String itsCurrDir;
	
	/**
	 * Set the connection id for logging etc
	 * 
	 * @param theId	The connection id
	 */
	public void setId(String theId)
	{
		itsId = theId;
	}
	
	public String getId()
	{
		return itsId;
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
	
	/**
	 * 
	 * @return True to extract last modified date of each file during a directory listing
	 */
	public boolean getExtractLastModifiedDate()
	{
		return itsExtractLastModifiedDate;
	}
	
	/**
	 * Set whether to extract last modified date of each file during a directory listing
	 * @param theExtractLastModifiedDate True to extract last modified date of each file during a directory listing
	 */
	public void setExtractLastModifiedDate(boolean theExtractLastModifiedDate)
	{
		itsExtractLastModifiedDate = theExtractLastModifiedDate;
	}

	/**
	 * Set the current directory
	 * 
	 * @param theDir	The new dir
	 */
	public void chdir(String theDir) 
		throws FtpException, IOException 
	{
		// Initial directory?
		if (Util.isBlank(itsCurrDir))
		{
			// Yup, change to it now
			chdirImp(theDir);
		}
		else
		{
			// Try and avoid unneccessary chdir calls as they can be very expensive
			if (!theDir.equalsIgnoreCase(itsCurrDir))
			{
				chdirImp(theDir);
				// The directory is stored only after chdirImp succeeds, so a failed change keeps
				// the previous value.
				itsCurrDir = theDir;
			}
		}
	}
	
	/**
	 * Set the current directory (actual implementation)
	 * 
	 * @param theDir	The new dir
	 */
	protected abstract void chdirImp(String theDir) 
		throws FtpException, IOException;
}
