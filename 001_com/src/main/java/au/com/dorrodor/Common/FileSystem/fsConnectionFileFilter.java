/*
 * Plain mutable holder for the listing mask, the output filename mask and the header-value strings
 * for listing, fetching and acknowledging; every field starts null until its setter runs.
 */
package au.com.dorrodor.Common.FileSystem;

public class fsConnectionFileFilter implements fsConnectionFileFilterInt
{
	private String itsServerDirectoryListingFileMask;  // eg: *.txt
	/**
	 * fsConnectionEHub.listFiles fails when this is blank, logging the error and returning an
	 * empty listing.
	 */
	private String itsOutputFilenameMask;
	private String itsAPIHeaderValues;
	private String itsDirListAPIHeaderValues; // eg: header:value, header:value ...
	private String itsAckAPIHeaderValues;

	@Override
	public String getServerDirectoryListingFileMask()
	{
		return itsServerDirectoryListingFileMask;
	}

	public void setServerDirectoryListingFileMask(String theServerDirectoryListingFileMask)
	{
		itsServerDirectoryListingFileMask = theServerDirectoryListingFileMask;
	}

	@Override
	public String getOutputFilenameMask()
	{
		return itsOutputFilenameMask;
	}

	public void setOutputFilenameMask(String theOutputFilenameMask)
	{
		itsOutputFilenameMask = theOutputFilenameMask;
	}

	@Override
	public boolean accept(fsFileInfo theFile)
	{
		// Accepts every file, so this filter never excludes anything.
		return true;
	}

	@Override
	public String getAPIHeaderValues()
	{
		return itsAPIHeaderValues;
	}

	public void setAPIHeaderValues(String theApiHeaderValues)
	{
		itsAPIHeaderValues = theApiHeaderValues;
	}

	@Override
	public String getDirListAPIHeaderValues()
	{
		return itsDirListAPIHeaderValues;
	}

	/**
	 * fsConnectionEHub.listFiles splits this on commas, then each entry on ':'; a non-blank entry
	 * that does not give exactly two parts aborts the listing.
	 */
	public void setDirListAPIHeaderValues(String theDirListApiHeaderValues)
	{
		itsDirListAPIHeaderValues = theDirListApiHeaderValues;
	}

	@Override
	public String getAckAPIHeaderValues()
	{
		return itsAckAPIHeaderValues;
	}

	public void setAckAPIHeaderValues(String theAckAPIHeaderValues)
	{
		itsAckAPIHeaderValues = theAckAPIHeaderValues;
	}
}
