/*
 * Tally for one FileId inside one time bucket: file count and earliest and latest modified times.
 */
package au.com.dranedex.Pdr.Loader.API;

import java.util.Date;

class errorFileSummaryGroupRec {
    public String FileId;
    public Date MinDate;
    public Date MaxDate;
    public int NoFiles;
}
