/*
 * Supplies a computed column whose value is one number fetched from a database sequence.
 * registerColumns fetches that number and stores it in a field, and getTransform then returns it
 * as decimal text, ignoring its arguments, so every call gives the same value. registerColumns
 * must run before getTransform, or only empty strings come back.
 */
package au.com.dranedex.Pdr.Loader.Transforms;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecordMapping;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;

import java.sql.Connection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
*	Computed column holding the next number from a database sequence.
*	The name of the database sequence is passed in as parameter 1.
*/
public class pdrFieldTxDatabaseSequence extends pdrFieldTxInt
{
    private static Logger logger = LoggerFactory.getLogger(pdrFieldTxDatabaseSequence.class);

    /**
     * Null until a sequence fetch succeeds.
     */
    private Long itsSequenceValue;

    public boolean isComputed()
    {
        return true;
    }

    public void registerColumns(Connection conn, List<pdrReportRecordMapping> theColumns, String[] thePdrColumns)
        throws ApplicationException
    {
        DbHandler dbHandler = DbManager.getDbHandler();
        try
        {
            itsSequenceValue = dbHandler.getSequence(conn, null, getParam1());
        } catch (Exception e)
        {
            // The exception is logged, not rethrown, so loading goes on and the field keeps its
            // earlier value.
            Util_Logger.error(logger, "Unable to get next database sequence from [" + getParam1() + "] in transform: " + e.getMessage(), e);
        }
    }

    public String getTransform(
            int theColumnIdx,
            String[] theColumns,
            String theDestColumnName,
            Connection conn,
            DbHandler theDb,
            pdrLoaderTask theTask)
        throws ApplicationException
    {
        // A stored 42 gives "42", while a null value gives an empty string.
        if (itsSequenceValue != null)
        {
            return Long.toString(itsSequenceValue);
        } else
        {
            return "";
        }
    }
}
