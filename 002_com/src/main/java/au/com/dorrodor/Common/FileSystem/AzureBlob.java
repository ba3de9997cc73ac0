package au.com.dorrodor.Common.FileSystem;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Maps each "Blob" element of an XML container listing.
 */
@XStreamAlias("Blob")
class AzureBlob
{
  /** The name of the blob */
  public String Name;
  /** The properties of the blob */
  public AzureBlobProperties Properties;
}
