/*
 * Exports one database table, named on the command line, to a CSV file. It parses the options,
 * configures the shared config manager from the properties file, opens a connection and reloads
 * the configuration cache, then picks the matching report record with the highest version. The
 * report type comes from the reporttype option, the audit summary or a default, and goes into the
 * header line. The database export utility writes the rows between that header and an END OF
 * REQUEST trailer. On failure the partial file is deleted and the error logged, and the connection
 * is freed and the application shut down whether the export succeeds or fails.
 */
package au.com.dranedex.Pdr.Loader;

import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Config.pdrReportAuditSummary;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecord;
import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppPdrLoaderDataExport
{
	private static Logger logger = LoggerFactory.getLogger(AppPdrLoaderDataExport.class);

	public static void main(String[] args) throws Exception
	{
		// Initialise application - auto detect all configuration
		ApplicationManager applicationManager = ApplicationManager.getInstance();
		applicationManager.init(pdrLoader.PROPERTIES_FILE, "AppPdrLoaderDataExport", "7.5.0",
				"loader", AppPdrLoaderDataExport.class, applicationManager.buildStartOptions().startDatabase());

		Connection dbh = null;
		File fileExported = null;

		// Setup the CLI options
		Options options = new Options();
		Option option = null;

		// Table and directory are required; where, order and reporttype are left null when not
		// given.
		option = new Option("t", "table", true, "The database table to export");
		option.setRequired(true);
		options.addOption(option);

		option = new Option("d", "directory", true, "Output directory");
		option.setRequired(true);
		options.addOption(option);

		option = new Option("w", "where", true, "The SQL where clause to use");
		option.setRequired(false);
		options.addOption(option);

		option = new Option("o", "order", true, "The SQL order by clause to use");
		option.setRequired(false);
		options.addOption(option);

		option = new Option("r", "reporttype", true, "The report type of the table");
		option.setRequired(false);
		options.addOption(option);

		// Now try to parse the command line args
		CommandLineParser cliParser = new DefaultParser();
		CommandLine cmd = null;
		try
		{
			// A missing required option or an unknown option makes parse throw; the message and
			// usage are printed and the process exits with status 1, so cmd is non-null after this
			// block.
			cmd = cliParser.parse(options, args);
		}
		catch (Exception exp)
		{
			System.out.println(exp.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(AppPdrLoaderDataExport.class.getSimpleName(), options);
			System.exit(1);
		}

		// Now retrieve the options
		String table = cmd.getOptionValue("table");
		String where = cmd.getOptionValue("where");
		String order = cmd.getOptionValue("order");
		String exportdir = cmd.getOptionValue("directory");
		String reportType = cmd.getOptionValue("reporttype");

		Properties props = Util.getPropertiesObject(pdrLoader.PROPERTIES_FILE);
		String pdr_schema = Util.getProperty(props, "pdr_management_schema", "");
		String pdr_config_provider = Util.getProperty(props, "pdr_config_provider", "DATABASE");
		String pdr_config_provider_file = Util.getProperty(props, "pdr_config_provider_file", "");

		// Get the various properties
		String participantIdentifier = Util.getProperty(props, "participant_identifier");
		String instance = Util.getProperty(props, "instance_identifier");
		String participants = Util.getProperty(props, "instance_data_sources", "");
		// Only the first comma-separated data source goes into the header; it stays empty when
		// getColumns returns null.
		String[] generalDataSources = Util.getColumns(participants, ',');
		String pdrParticipantIdentifier = "";
		if (generalDataSources != null)
		{
			pdrParticipantIdentifier = generalDataSources[0];
		}

		pdrConfigManager configManager = pdrConfigManager.getInstance();
		// The provider is configured before the connection is opened and the cache reloaded below.
		configManager.setConfigProvider(pdr_config_provider, pdr_schema, pdr_config_provider_file);

		try
		{
			// now make a db connection and check
			dbh = DbManager.getDbConnection();
			pdrConfigManager.getInstance().reloadCache(dbh);

			pdrReportRecord rec = null;

			Map<String, Map<String, pdrReportRecord>> masterConfig = configManager.getConfig().getReportRecordConfig();

			// Find the latest record which matches the requested table
			for (Iterator iR = masterConfig.keySet().iterator(); iR.hasNext();)
			{
				Map<String, pdrReportRecord> subTypeMap = masterConfig.get(iR.next());

				for (pdrReportRecord tmpRec : subTypeMap.values())
				{
					if (tmpRec.getDestinationTable().equalsIgnoreCase(table))
					{
						// found it
						if (rec == null)
						{
							rec = tmpRec;
						}
						else
						{
							// Strict comparison, so on equal versions the record found first in
							// map iteration order is kept.
							if (tmpRec.getVersion() > rec.getVersion())
							{
								rec = tmpRec;
							}
						}
					}
				}
			}

			if (rec == null)
			{
				// Thrown before any file exists, so in the catch the delete on the still-null
				// fileExported throws, that exception is swallowed, and only the error is logged.
				throw new Exception("Unable to find configuration for table " + table + " in PDR_REPORT_RECORDS");
			}

			Util_Logger.info(logger,
					"Detected configuration for " + table + " - " + rec.getReportName() + ":" + rec.getReportSubType()
							+ ":" + rec.getVersion());

			// let us detect the report type from the report Audit summary table
			if (reportType == null || reportType.isEmpty() || reportType.equalsIgnoreCase(""))
			{
				for (pdrReportAuditSummary repAuditSummary : (Collection<pdrReportAuditSummary>) configManager
						.getConfig().getReportAuditSummary().values())
				{
					if (repAuditSummary.destination_table.equalsIgnoreCase(table))
					{
						Util_Logger.info(logger, "setting report type to  " + repAuditSummary.report_type);
						reportType = repAuditSummary.report_type;
						break;
					}
				}
			}

			// revert to default in case we are not able to detect the report
			// type
			if (reportType == null || reportType.isEmpty() || reportType.equalsIgnoreCase(""))
			{
				Util_Logger.info(logger,
						"Unable to find report_type for  " + table + " -  Setting it to DATA_EXPORT");
				reportType = "DATA_EXPORT";
			}

			Util_Logger.info(logger, "Report Type for the table " + table + " - " + reportType);

			// Compute the output file name
			Date fileDate = new Date();
			// Directory out, participant P1, table T and instance abc give
			// out/P1_DATA_EXPORT_T_<yyyyMMddHHmmss>_ABC.CSV, stamped with the same fileDate as the
			// header.
			String outputFilename = exportdir + "/" + participantIdentifier + "_DATA_EXPORT_" + table + "_"
					+ Util.dateToStr(fileDate, "yyyyMMddHHmmss") + "_" + instance.toUpperCase() + ".CSV";
			Util_Logger.info(logger, "Exporting data to " + outputFilename);

			int nbRows = 0;
			fileExported = new File(outputFilename);
			try (FileWriter fileWriter = new FileWriter(fileExported);
					PrintWriter printWriter = new PrintWriter(fileWriter);)
			{
				// Header line: C, the first data source, the report type, the participant
				// identifier, PRIVATE, then the export date and time as yyyy/MM/dd,HH:mm:ss.
				printWriter.print("C,");
				printWriter.print(pdrParticipantIdentifier + ",");
				printWriter.print(reportType + ",");
				printWriter.print(participantIdentifier);
				printWriter.print(",PRIVATE,");
				printWriter.println(Util.dateToStr(fileDate, "yyyy/MM/dd,HH:mm:ss"));

				// Report name, subtype and version of the chosen record, as strings, are handed to
				// tableExport in a mutable list.
				String[] reportArgs = new String[3];
				reportArgs[0] = rec.getReportName();
				reportArgs[1] = rec.getReportSubType();
				reportArgs[2] = Integer.toString(rec.getVersion());

				List<String> vals = new ArrayList<>(Arrays.asList(reportArgs));

				// Rows go straight to printWriter, with yyyy/MM/dd HH:mm:ss passed as the date
				// format; the returned count feeds the trailer.
				nbRows = DbUtilities.tableExport(dbh, vals, "yyyy/MM/dd HH:mm:ss", table, where, order, printWriter);

				// The trailer count is the row count plus two, so 10 exported rows write C,"END OF
				// REQUEST",12.
				printWriter.println("C,\"END OF REQUEST\"," + (2 + nbRows));
			}

			Util_Logger.info(logger, "Exported " + nbRows + " rows to " + outputFilename);
		}
		catch (Exception e)
		{
			try
			{
				// Removes the partial output so a failed export leaves no file behind; any
				// exception from the delete is ignored.
				fileExported.delete();
			}
			catch (Exception ie)
			{
			}

			Util_Logger.error(logger, "Error exporting data from table: " + e.getMessage(), e);
		}
		finally
		{
			// Runs on success and failure alike, including when dbh is still null because no
			// connection was obtained.
			DbManager.freeDbConnection(dbh);
		}

		// Shutdown the application correctly
		applicationManager.shutdown();
	}
}
