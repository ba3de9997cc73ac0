/*
 * Serves a read request for one destination table and returns JSON describing the report types
 * that feed it, the record configurations that target it, and its column layout. Report types come
 * from audit summaries whose destination_table matches the table name case-insensitively. Record
 * configurations are collected across every report type, and the schema of the highest-versioned
 * matching record is used to look up the table's database metadata. The database connection is
 * borrowed only for the metadata lookup and is freed in a finally block.
 */
package au.com.dranedex.Pdr.Loader.API;

import au.com.dranedex.Pdr.Loader.Config.pdrConfig;
import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Config.pdrReportAuditSummary;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecord;
import au.com.dranedex.Pdr.Loader.Config.pdrReportTypeConfig;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbHandlerField;
import au.com.dorrodor.Common.Database.DbHandlerMetadata;
import au.com.dorrodor.Common.Database.DbHandlerMetadataManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebContent.MediaType;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ${table} segment of the path is bound to the table parameter of getStatus.
 */
@WebPath(value = "/api/data_interchange/tables/${table}/config")
public class WebAPIDataInterchangeTableConfig
{
    private static Logger logger = LoggerFactory.getLogger(WebAPIDataInterchangeTableConfig.class);
    
    public Map<String, String> Params;
    
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(MediaType.APPLICATION_JSON)
    public String getStatus(@WebParam(source = "table", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String table) throws Exception
    {
        String json = null;
        
        // One configuration snapshot is taken up front, so every lookup in this request sees the
        // same report and record maps.
        pdrConfig config = pdrConfigManager.getInstance().getConfig();
        
        tableConfig out = new tableConfig();
        {
            // Build list of report descriptions for this table

            List<pdrReportTypeConfig> reports = new ArrayList<pdrReportTypeConfig>();
            // A summary whose report_type has no entry in the report type config is skipped
            // silently. If two summaries name the same report type, that configuration is added
            // twice.
            for (pdrReportAuditSummary sum : config.getReportAuditSummary().values())
            {
                if (sum.destination_table.equalsIgnoreCase(table))
                {
                    pdrReportTypeConfig reportType = config.getReportTypeConfig().get(sum.report_type);
                    if (reportType != null)
                    {
                        reports.add(reportType);
                    }
                }
            }

            out.Reports = DataInterchangeHelper.populateReportStatus(reports);
        }
        
        {
            // The -1 sentinel lets the first matching record with version 0 or more win. Because
            // the test is a strict greater-than, a tie keeps the first record seen. For example,
            // with versions 3 and 5 the schema comes from version 5. If no record matches,
            // schemaName stays null for the metadata lookup.
            int patchVersion = -1;
            String schemaName = null;
            
            List<pdrReportRecord> records = new ArrayList<pdrReportRecord>();
            Map<String, Map<String, pdrReportRecord>> recordConfig = config.getReportRecordConfig();
            for (String reportType : recordConfig.keySet())
            {
                Map<String, pdrReportRecord> tables = recordConfig.get(reportType);
                for (String tableName : tables.keySet())
                {
                    if (tableName.equalsIgnoreCase(table))
                    {
                        pdrReportRecord recordConfigDesc = tables.get(tableName);
                        records.add(recordConfigDesc);
                        
                        if (recordConfigDesc.getVersion() > patchVersion)
                        {
                            schemaName = recordConfigDesc.getDestinationSchema();
                            patchVersion = recordConfigDesc.getVersion();
                        }
                    }
                }
            }
            
            out.Records = DataInterchangeHelper.populateRecordStatus(records);
            
            DbHandlerMetadataManager metadataManager = DbHandlerMetadataManager.getInstance();
            
            Connection conn = null;
            try
            {
                conn = DbManager.getDbConnection();
                
                // The lookup runs against schemaName, which may still be null as described above.
                DbHandlerMetadata metadata = metadataManager.getMetadata(conn, DbManager.getDbHandler(), schemaName, table);

                List<DbHandlerField> fields = new ArrayList<DbHandlerField>(metadata.getColumnList().values());

                // Sorting by column number makes the JSON columns follow the table's column order
                // rather than the map's iteration order.
                fields.sort((DbHandlerField o1, DbHandlerField o2) -> Integer.compare(o1.getColumnNumber(), o2.getColumnNumber()));
                for (DbHandlerField f : fields)
                {
                    columnConfig col = new columnConfig();
                    col.Name = f.getFieldName();
                    col.Type = f.getFieldType();
                    col.IsPrimaryKey = f.getIsPrimaryKey();
                    col.Length = f.getDataLength();
                    col.Scale = f.getDataScale();
                    out.Columns.add(col);
                }
            }
            finally
            {
                // This runs even when acquiring the connection failed, in which case conn is still
                // null.
                DbManager.freeDbConnection(conn);
            }
        }
            
        json = JsonUtilities.toJson(out);
        
        return json;
    }
}
