package au.com.dorrodor.Common.Database;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.LinkedHashMap;
import java.util.Map;

/// <summary> Used to identify how database table should map to Java object
/// </summary>
@SuppressFBWarnings(value="URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification="TableName and ClassName are useful meta data to store for context")
public class DbTableMapper
{
    public String TableName;
    @SuppressWarnings("rawtypes")
    public Class ClassName;
    /**
     * LinkedHashMap keeps columns in the order they were added.
     */
    public Map<String, DbTableMapperColumn> Columns = new LinkedHashMap<>();
}
