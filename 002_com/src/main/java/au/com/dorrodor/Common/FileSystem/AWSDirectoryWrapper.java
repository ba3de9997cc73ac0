package au.com.dorrodor.Common.FileSystem;

import java.util.ArrayList;
import java.util.List;

class AWSDirectoryWrapper
{

  /**
   * Starts empty, so a listing with no objects yields an empty list and not null.
   */
  public List<AWSBlob> Blobs = new ArrayList<AWSBlob>();

  /**
   * Whether more objects follow, and the token that asks for them.
   */
  public boolean IsTruncated;
  public String NextContinuationToken;

}
