package au.com.dorrodor.Common.FileSystem;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;

class AzureBlobProperties
{
  /** The last modified date of the blob */
  @XStreamAlias("Last-Modified")
  public Date LastModified;
  /** The content type of the blob, e.g "application/octet-stream" */
  @XStreamAlias("Content-Type")
  public String ContentType;
  /** The size of the object contents */
  @XStreamAlias("Content-Length")
  public long ContentLength;
}
