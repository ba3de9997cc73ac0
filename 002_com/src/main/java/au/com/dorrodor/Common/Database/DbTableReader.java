package au.com.dorrodor.Common.Database;

/**
 * Query classes implement this to build one object per row for DbManager.selectObjects; the same
 * callback as DbQueryResultsReader.
 */
public interface DbTableReader<T> extends DbQueryResultsReader<T> {
}
