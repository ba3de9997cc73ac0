package au.com.dorrodor.Common.FileSystem;

import java.util.ArrayList;
import java.util.List;

class AzureDirectoryWrapper
{

	/**
	 * Starts empty, so a listing with no blobs yields an empty list and not null.
	 */
	public List<AzureBlob> Blobs = new ArrayList<AzureBlob>();

	/**
	 * Where the next page of the listing starts; empty on the last page.
	 */
	public String NextMarker;

}
