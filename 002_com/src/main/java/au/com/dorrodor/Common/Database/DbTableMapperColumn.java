/*
 * Pairs a column name with a reflected Java field and its DbHandlerField definition.
 */
package au.com.dorrodor.Common.Database;

import java.lang.reflect.Field;

public class DbTableMapperColumn
{
    public String ColumnName;
    public Field objectProperty;
    public DbHandlerField Definition;
}
