/*
 * Field-only holder for one stored object's properties, with no behaviour of its own.
 */
package au.com.dorrodor.Common.FileSystem;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

/** Used for parsing Google BLOB properties JSON response */
@SuppressFBWarnings({"UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD","UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD"})
class GoogleBlob {
	
	public String id;
	public String name;
	public String selfLink;
	public Date timeCreated;
	public Date updated;
	public String contentType;
	// A long, so sizes past the int range fit.
	public long size;

}
