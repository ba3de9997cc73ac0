/*
 * Exports a table's rows as CSV through CsvWriter. The two shorter overloads fill in defaults and
 * pass through to the full tableExport. That method builds a select statement and writes one
 * header record tagged I, then one record tagged D for each row. Each record is prefixed with the
 * key values, and the method returns the number of records written.
 */
package au.com.dorrodor.Common.Database;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.CSV.CsvWriter;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbUtilities
{
    private static Logger logger = LoggerFactory.getLogger(DbUtilities.class);

    static public int tableExport(Connection conn, List<String> theKey, String theDateFormat,
                                  String theTableName, String theWhereClause, String theOrderClause, PrintWriter pw) throws ApplicationException
    {
        int count = 0;

        CsvWriter csv = null;
        try
        {
            // The clauses are added as given, and blank ones are left out. For example, table EMP,
            // a blank where clause and order ID give "select * from EMP order by ID".
            String sql  = "select * from " + theTableName;
            if ( !Util.isBlank(theWhereClause) ) sql += " where " + theWhereClause;
            if ( !Util.isBlank(theOrderClause) ) sql += " order by " + theOrderClause;

            try (Statement statement = conn.createStatement())
            {
                try (ResultSet set = statement.executeQuery(sql))
                {
                    csv = new CsvWriter( pw );
                    ResultSetMetaData metaData = set.getMetaData();

                    // Build Header Rows

                    csv.put("I");
                    // Every record, header or detail, starts with its tag, then each key value in
                    // list order, then one field per result column.
                    for (String keyValue : theKey ) csv.put(keyValue);

                    for ( int colNo=1; colNo <= metaData.getColumnCount(); colNo++)
                    {
                        csv.put(metaData.getColumnName(colNo));
                    }
                    csv.nl();
                    // The header counts as a record, so a table with 3 rows returns 4 and an empty
                    // table returns 1.
                    count++;

                    // Build detail rows

                    while ( set.next() )
                    {
                        csv.put("D");
                        for (String keyValue : theKey ) csv.put(keyValue);

                        for ( int colNo=1; colNo <= metaData.getColumnCount(); colNo++)
                        {
                            // Dates are formatted, everything else is written as a string

                            if ( metaData.getColumnType(colNo) == Types.DATE ||
                                 metaData.getColumnType(colNo) == Types.TIME ||
                                 metaData.getColumnType(colNo) == Types.TIMESTAMP )
                            {
                                // Date, time and timestamp columns are all read as timestamps and
                                // formatted with theDateFormat. Every other type is written
                                // through getString.
                                csv.put( Util.dateToStr(set.getTimestamp(colNo), theDateFormat) );
                            }
                            else
                            {
                                csv.put(set.getString(colNo));
                            }
                        }
                        csv.nl();
                        count++;
                    }
                    csv.flush();
                }
            }
        }
        catch (Exception e)
        {
            // Errors are logged and raised to the caller. The writer is closed only on failure; on
            // success pw stays open for the caller.
            if ( csv != null ) csv.close();

            Util_Logger.error(logger,"Error exporting " + theTableName + ": " + e.getMessage(),e);
        }

        // Failures are logged rather than thrown here, so after an error this is the number of
        // records written before it.
        return count;
    }

    static public int tableExport(Connection conn, String theTableName, String theOrderClause, PrintWriter pw) throws ApplicationException
    {
       // A null where clause is blank, so no filter is applied.
       return tableExport(conn, theTableName, null, theOrderClause,  pw);
    }

    static public int tableExport(Connection conn,  String theTableName, String theWhereClause, String theOrderClause, PrintWriter pw) throws ApplicationException
    {
       // Primary Key Dummy Data used when unknown

       List<String> key = new ArrayList<>();
       // The key is an empty first value followed by the table name, and these two values prefix
       // every exported record.
       key.add("");
       key.add( theTableName );

       // Dates use a fixed day/month/year format with 24-hour time.
       return tableExport(conn, key, "dd/MM/yyyy HH:mm:ss", theTableName, theWhereClause, theOrderClause,  pw);
    }
}
