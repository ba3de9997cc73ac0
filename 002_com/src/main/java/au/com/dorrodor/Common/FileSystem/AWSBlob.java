package au.com.dorrodor.Common.FileSystem;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;

/**
 * Maps each "Contents" element of an XML bucket listing.
 */
@XStreamAlias("Contents")
class AWSBlob
{
	/** The prefix of the object. Not relevant */
	public String Prefix;
	/** The last modified date of the object */
	public Date LastModified;
	/** The name of the object including the path */
	public String Key;
	/** The size of the object contents */
	public long Size;
}
