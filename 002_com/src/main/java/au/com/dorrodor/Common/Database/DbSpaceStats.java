/*
 * Holds space usage for one named tablespace. Setting used or total bytes recomputes free bytes
 * and the free and used fractions once both values are known.
 */
package au.com.dorrodor.Common.Database;

public class DbSpaceStats
{
    private String TablespaceName;
    private Long UsedBytes;
    private Long FreeBytes;
    private Long TotalBytes;
    private Double PercentFree;
    private Double PercentUsed;

    public DbSpaceStats(String theTablespaceName)
    {
        this.TablespaceName = theTablespaceName;
    }

    public String getTablespaceName() { return TablespaceName; }

    /**
     * These getters unbox the Long and Double fields, so the matching setters must have run first.
     */
    public long getUsedBytes() { return UsedBytes; }
    public void setUsedBytes(long value) { UsedBytes = value; deriveStats(); }

    public long getFreeBytes() { return FreeBytes; }

    public long getTotalBytes() { return TotalBytes; }
    public void setTotalBytes(long value)
    {
        // Zero or negative totals are ignored, which keeps the divisor in deriveStats positive.
        if ( value > 0 )
        {
            TotalBytes = value;
            deriveStats();
        }
    }

    public double getPercentFree() { return PercentFree; }
    public double getPercentUsed() { return PercentUsed; }


    /**
     * Runs only once both inputs are set, in either order. For example, total 200 and used 50 give
     * free 150, PercentFree 0.75 and PercentUsed 0.25, which are fractions rather than
     * percentages.
     */
    private void deriveStats()
    {
        if ( TotalBytes != null && UsedBytes != null )
        {
          FreeBytes = TotalBytes - UsedBytes;
          PercentFree = (double) FreeBytes / (double)TotalBytes;
          PercentUsed = (double) UsedBytes / (double) TotalBytes;
        }
    }
}
