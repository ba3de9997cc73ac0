/*
 * Request date, group name, count and latest request date together.
 */
package au.com.dranedex.Pdr.Loader.API;

import java.util.Date;

class diRequestReq
{
    public Date RequestDate;
    public String ReqGroup;
    public int ReqCount;
    public Date MaxRequestDate;
}
