/*
 * Holds one path's space figures and the fractions derived from them. Each byte setter recomputes
 * both fractions, so they stay consistent whatever order the setters run in. The display name is
 * fixed at construction as the path in parentheses, followed by the store name when that is not
 * blank.
 */
package au.com.dorrodor.Common.Files;

import au.com.dorrodor.Common.Java.Util;

public class FilesystemStatus
{
   private String Path;
   private String Name;
   private String DisplayName;
   private long TotalBytes;
   private long UsedBytes;
   private long AvailBytes;
   private double PercentFree;
   private double PercentFull;

   public FilesystemStatus(String thePath, String theName)
   {
      this.Path = thePath;
      this.Name = theName;
      this.DisplayName = "(" + getPath() + ")";
      if (! Util.isBlank(getName()))
         this.DisplayName += " " + getName();
   }

   /**
    * Fractions are 0 to 1, not percent: used 70 of total 100 gives PercentFull 0.7. While
    * TotalBytes is zero or negative they keep their last values, 0.0 at first.
    */
   private void deriveValues()
   {
      if (TotalBytes > 0) {
         PercentFree = ((double)AvailBytes) / ((double)TotalBytes);
         PercentFull = ((double)UsedBytes)  / ((double)TotalBytes);
      }
   }

   public String getPath()
   {
      return this.Path;
   }

   public long getTotalBytes()
   {
      return this.TotalBytes;
   }

   public void setTotalBytes(long bytes)
   {
      this.TotalBytes = bytes;
      deriveValues();
   }

   public long getUsedBytes()
   {
      return this.UsedBytes;
   }

   public void setUsedBytes(long bytes)
   {
      this.UsedBytes = bytes;
      deriveValues();
   }

   public long getAvailBytes()
   {
      return this.AvailBytes;
   }

   public void setAvailBytes(long bytes)
   {
      this.AvailBytes = bytes;
      deriveValues();
   }

   public double getPercentFree()
   {
      return PercentFree;
   }

   public double getPercentFull()
   {
      return PercentFull;
   }

   public String getName()
   {
      return Name;
   }

   public String getDisplayName()
   {
      return DisplayName;
   }
}
