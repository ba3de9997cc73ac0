/*
 * Error file filter; null or blank fields leave that criterion unchecked.
 */
package au.com.dranedex.Pdr.Loader.API;

import java.util.Date;

class errorFileAction
{
    public Date FromDateTime;
    public Date ToDateTime;
    public String FileId;
    public String FileMask;
}
