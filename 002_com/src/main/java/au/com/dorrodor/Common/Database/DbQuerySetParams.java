package au.com.dorrodor.Common.Database;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Callback that binds values to a prepared statement's placeholders before the statement is run.
 */
public interface DbQuerySetParams
{
    /// <summary> Set parameter value using Statement.Set method (eg. Statement.SetTimestamp)
    /// </summary>
    /// <param name="mprstmt">Prepared Statement to use to store parameter values</param>
    void setParameters(PreparedStatement mprstmt) throws SQLException;
}
