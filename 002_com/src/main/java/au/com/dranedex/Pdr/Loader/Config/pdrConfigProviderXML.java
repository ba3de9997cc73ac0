/*
 * Keeps the loader's report configuration in one XML file and serves it through the provider
 * interface. Each load or save reads the whole file again; nothing is cached between calls.
 * loadConfig turns the file's lists into a new pdrConfig. Each save reads the file, replaces the
 * matching entry, and writes the file back through a temporary file. setDefaultManagementSchema
 * must be called first, because readFile throws while the file name is blank.
 */
package au.com.dranedex.Pdr.Loader.Config;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.converters.reflection.ReflectionConverter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the report configuration from the XML file named by pdr_config_provider_file, through the
 * XStream aliases of the config classes (Market, File, Report with its ColumnMappings, RowFilter,
 * Transform), and saves report types and report records back to it. The last loads and the
 * market heartbeats still come from the PDR_REPORT_AUDIT* tables when a connection is given.
 */
public class pdrConfigProviderXML implements pdrConfigProviderInt
{
	private static Logger logger = LoggerFactory.getLogger(pdrConfigProviderXML.class);

	/**
	 * The file's root element.
	 */
	@XStreamAlias("PdrConfiguration")
	static class xmlConfig
	{
		/**
		 * Implicit lists have no wrapping element: their entries sit directly under the root, and
		 * XStream sorts them into a list by each class's alias.
		 */
		@XStreamImplicit
		List<pdrMarketConfig> Markets = new ArrayList<pdrMarketConfig>();
		@XStreamImplicit
		List<pdrReportTypeConfig> Files = new ArrayList<pdrReportTypeConfig>();
		@XStreamImplicit
		List<pdrReportRecord> Reports = new ArrayList<pdrReportRecord>();
		@XStreamImplicit
		List<pdrReportRowFilter> RowFilters = new ArrayList<pdrReportRowFilter>();
		@XStreamImplicit
		List<pdrReportColumnTransform> Transforms = new ArrayList<pdrReportColumnTransform>();
	}

	/**
	 * Used only for the market and audit queries that run when loadConfig is given a connection.
	 */
	private String itsManagementSchema;
	private String itsFile;
	private XStream itsXStream;

	public pdrConfigProviderXML()
	{
		// A report's column mappings are transient for Java serialisation, but are written in the file
		itsXStream = new XStream(new PureJavaReflectionProvider()
		{
			// XStream normally skips transient fields. Without this override, the column mappings
			// would be left out when the file is written.
			@Override
			protected boolean fieldModifiersSupported(Field field)
			{
				return super.fieldModifiersSupported(field) ||
						(field.getDeclaringClass()==pdrReportRecord.class && field.getName().equals("ColumnMappings"));
			}
		});
		// Reading checks fields separately from writing, so this converter lets a report's
		// ColumnMappings be filled in from the file.
		itsXStream.registerConverter(new ReflectionConverter(itsXStream.getMapper(), itsXStream.getReflectionProvider(), pdrReportRecord.class)
		{
			@Override
			protected boolean shouldUnmarshalField(Field field)
			{
				return super.shouldUnmarshalField(field) || field.getName().equals("ColumnMappings");
			}
		});
		itsXStream.processAnnotations(new Class[] { xmlConfig.class, pdrMarketConfig.class, pdrReportTypeConfig.class, pdrReportRecord.class,
				pdrReportRecordMapping.class, pdrReportRowFilter.class, pdrReportColumnTransform.class });
		// XStream refuses any type that is not allowed. Class is allowed because a Transform
		// stores its Java class in the file.
		itsXStream.allowTypesByWildcard(new String[] { "au.com.dranedex.Pdr.Loader.**" });
		itsXStream.allowTypes(new Class[] { Class.class });
	}

	public String getId()
	{
		return pdrConfigManager.PROVIDER_XML;
	}

	public String getSourceDescription()
	{
		return "XML file "+itsFile;
	}

	public void setDefaultManagementSchema(String managementSchema, String providerFile)
	{
		itsManagementSchema = managementSchema;
		itsFile = providerFile;
	}

	/**
	 * Synchronized with the saves so a load never reads a file half replaced.
	 */
	private synchronized xmlConfig readFile() throws Exception
	{
		if (Util.isBlank(itsFile))
			throw new ApplicationException("No XML configuration file, check pdr_config_provider_file property");
		try (Reader reader = new FileReader(itsFile))
		{
			return (xmlConfig) itsXStream.fromXML(reader);
		}
	}

	/**
	 * Any failure, whether a missing file, bad XML or a database error, throws away the partly
	 * built config and returns null.
	 */
	public pdrConfig loadConfig(Connection connection, DbHandler dbHandler)
	{
		pdrConfig config = new pdrConfig();
		try
		{
			xmlConfig file = readFile();
			for (pdrMarketConfig market : file.Markets)
				config.getMarketConfig().put(market.getMarket(), market);
			for (pdrReportTypeConfig type : file.Files)
				config.getReportTypeConfig().put(type.getReportType().toUpperCase(), type);
			for (pdrReportRecord record : file.Reports)
			{
				// A blank sub type becomes NULL_REPORT_SUB_TYPE, so records get the same keys as
				// the database provider gives them.
				record.setReportSubType(Util.isBlank(record.getReportSubType(), pdrReportRecord.NULL_REPORT_SUB_TYPE));
				pdrConfigProviderDB.addReportRecord(config, record);
			}
			for (pdrReportRowFilter filter : file.RowFilters)
			{
				// Row filter types are trimmed and upper-cased before use as keys, but transform
				// IDs are kept exactly as written.
				filter.setType(filter.getType().toUpperCase().trim());
				config.getRowFilter().put(filter.getType(), filter);
			}
			for (pdrReportColumnTransform transform : file.Transforms)
				config.getColumnTransforms().put(transform.getType(), transform);

			// HeartbeatDateTime is never read from the file. Without a connection, every market
			// therefore reports the start of the epoch.
			if (connection!=null && dbHandler!=null)
			{
				pdrConfigProviderDB.loadMarkets(connection, dbHandler, itsManagementSchema, config, false);
				pdrConfigProviderDB.loadAuditSummary(connection, dbHandler, itsManagementSchema, config);
			}
		}
		catch (Exception e)
		{
			Util_Logger.warning(logger, "Error loading configuration from XML file "+itsFile+": "+e.getMessage(), e);
			return null;
		}
		return config;
	}

	public synchronized void saveReportTypeConfig(pdrReportTypeConfig config) throws ApplicationException
	{
		try
		{
			xmlConfig file = readFile();
			// Every entry of the same type is removed whatever its case, and the new one is
			// appended, so it moves to the end of the file.
			file.Files.removeIf(type -> type.getReportType().equalsIgnoreCase(config.getReportType()));
			file.Files.add(config);
			writeFile(file);
		}
		catch (Exception e)
		{
			// Failures are logged and not rethrown, so the caller sees no exception.
			Util_Logger.error(logger, "Error saving report type to XML file "+itsFile+": "+e.getMessage(), e);
		}
	}

	/**
	 * Replaces the record with the same key and table, or its <NEW> placeholder, else adds it.
	 */
	public synchronized void saveReportRecord(String reportType, pdrReportRecord config) throws ApplicationException
	{
		try
		{
			xmlConfig file = readFile();
			String key = pdrConfigProviderDB.getReportRecordKey(config.getReportName(), config.getReportSubType(), config.getVersion());
			// A record is replaced only when the keys match and the destination table matches. For
			// example, a record for key K with table <NEW> or with the same table as the saved
			// record is dropped, while one for K with another table stays.
			file.Reports.removeIf(record -> key.equalsIgnoreCase(pdrConfigProviderDB.getReportRecordKey(record.getReportName(), record.getReportSubType(),
					record.getVersion())) && (Util.noNull(record.getDestinationTable()).equalsIgnoreCase(config.getDestinationTable()) ||
					Util.noNull(record.getDestinationTable()).equalsIgnoreCase(pdrReportRecord.NEW_TABLE)));
			file.Reports.add(config);
			writeFile(file);
		}
		catch (Exception e)
		{
			Util_Logger.error(logger, "Error saving report record to XML file "+itsFile+": "+e.getMessage(), e);
		}
	}

	private void writeFile(xmlConfig file) throws Exception
	{
		// Writing to a temporary file first leaves the original untouched if serialising fails.
		File temp = new File(itsFile+".tmp");
		try (Writer writer = new FileWriter(temp))
		{
			itsXStream.toXML(file, writer);
		}
		if (!temp.renameTo(new File(itsFile)))
			throw new ApplicationException("Unable to replace "+itsFile);
	}
}
