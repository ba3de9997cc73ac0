package au.com.dorrodor.Common.FileSystem;

import java.util.ArrayList;
import java.util.List;

/** Used for parsing Google directory listing JSON response */
class GoogleDirectoryWrapper {

	/**
	 * Both lists start empty, so a response without these keys still gives non-null lists.
	 */
	public List<GoogleBlob> items = new ArrayList<>();
	public List<String> prefixes = new ArrayList<>();
	/** Where the next page of the listing starts; absent on the last page. */
	public String nextPageToken;

}
