/*
 * POST body for reprocessing; a null list is reported as invalid.
 */
package au.com.dranedex.Pdr.Loader.API;

import java.util.List;

class errorFileActionSet
{
    public List<errorFileAction> list;
}
