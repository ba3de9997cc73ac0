package au.com.dranedex.Pdr.Loader.Config;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;

import java.sql.Connection;

/**
 * A source of the loader's report configuration (database tables or an XML file).
 */
public interface pdrConfigProviderInt
{
	String getId();

	String getSourceDescription();

	/**
	 * @return a complete new configuration, or null when it could not be loaded (the caller then
	 *         keeps its current one)
	 */
	pdrConfig loadConfig(Connection connection, DbHandler dbHandler);

	void saveReportTypeConfig(pdrReportTypeConfig config) throws ApplicationException;

	/**
	 * @param reportType the report type the record was met in (callers name it the management
	 *        schema; the provider uses the schema it was set up with)
	 */
	void saveReportRecord(String reportType, pdrReportRecord config) throws ApplicationException;

	/**
	 * Must be called before loading or saving: the XML provider takes from it the schema of its
	 * audit tables and the file it reads and writes.
	 */
	void setDefaultManagementSchema(String managementSchema, String providerFile);
}
