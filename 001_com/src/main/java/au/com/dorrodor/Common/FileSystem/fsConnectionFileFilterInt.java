/*
 * Contract a connection consults for listing masks, output naming, per-file acceptance and API
 * header strings.
 */
package au.com.dorrodor.Common.FileSystem;

public interface fsConnectionFileFilterInt
{
	public String getServerDirectoryListingFileMask();
	public boolean accept(fsFileInfo theFile);
	public String getOutputFilenameMask();
	public String getAPIHeaderValues();
	public String getDirListAPIHeaderValues();
	public String getAckAPIHeaderValues();
}
