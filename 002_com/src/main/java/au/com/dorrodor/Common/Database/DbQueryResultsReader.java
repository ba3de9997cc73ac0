package au.com.dorrodor.Common.Database;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Callback that builds a T from a JDBC result set, so query code needs no per-type mapping logic.
 */
public interface DbQueryResultsReader<T>
{
    /// <summary> Loads data from the SQL query result set to an object.
    /// </summary>
    /// <remarks>Used to generically run a statement</remarks>
    /// <param name="rset">Result/role to fill</param>
    /// <returns>Filled object</returns>
    T loadFromRset(ResultSet rset) throws SQLException;
}
