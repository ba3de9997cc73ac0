/*
 * One listed error file: derived id, name, last-modified time.
 */
package au.com.dranedex.Pdr.Loader.API;

import java.util.Date;

class errorFileDetailRec
{
    public String FileId;
    public String Filename;
    public Date ModifiedDateTime;
}
