/*
 * Returns a JSON history of data model updates read from one or more audit tables named in the
 * application configuration. getStatus splits the configured comma-separated list, separates an
 * optional schema prefix from each entry, and reads each table through getAuditTableContent. It
 * then labels every row as Electricity, Gas or Unknown from whichever version column is filled in,
 * and sorts newest installation first. A missing table or a failed read adds no rows rather than
 * failing the request.
 */
package au.com.dranedex.Pdr.Loader.API;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebContent.MediaType;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebPath(value = "/api/data_model/updates")
public class WebAPIDataModelUpdates
{
    private static Logger logger = LoggerFactory.getLogger(WebAPIDataModelUpdates.class);

    /**
     * Returns an empty list when the table does not exist or when any exception occurs. An
     * exception is logged as a warning together with the schema-qualified name.
     */
    private List<DataModelUpdates> getAuditTableContent(String schema, String tableName)
    {
        List<DataModelUpdates> out = new ArrayList<DataModelUpdates>();
        Connection conn = null;
        try
        {
            DbHandler db = DbManager.getDbHandler();
            conn = DbManager.getDbConnection();
            if (db.checkTableExists(conn, schema, tableName))
            {
                // The table reference comes from the database handler, so its form follows the
                // configured database.
                String sql = "Select * from " + db.getTableReference(schema, tableName);
                out = DbManager.selectObjects(conn, DataModelUpdates.class, schema, tableName, sql);
            }
        }
        catch (Exception e)
        {
            Util_Logger.warning(logger, "Detected exception accessing data model audit table " + (Util.isBlank(schema) ? tableName : (schema + "." + tableName)) + " : " + e.getMessage(), e);
        }
        finally
        {
            DbManager.freeDbConnection(conn);
        }
        
        return out;
    }
    
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(MediaType.APPLICATION_JSON)
    public String getStatus() throws Exception
    {
        String json = null;
        
        List<DataModelUpdates> history = new ArrayList<DataModelUpdates>();

        Properties configuration = ApplicationManager.getInstance().getConfiguration();
        
        // If the data_model_audit_tables property is absent, the two default audit tables are
        // read.
        String list = Util.getProperty(configuration, "data_model_audit_tables", "GAS_DATA_MODEL_AUDIT,MMS_DATA_MODEL_AUDIT");
        String[] tables = Util.getColumns(list, ',');
        if (tables != null)
        {
            for (String table : tables)
            {
                if (!Util.isBlank(table))
                {
                    String tableName = null;
                    String schema = null;
                    
                    // Splitting at the last dot gives, for example, "A.B.T" a schema of "A.B" and
                    // a table of "T". An entry with no dot leaves the schema null.
                    int p = table.lastIndexOf('.');
                    if (p < 0)
                    {
                        tableName = table; 
                    }
                    else
                    {
                        schema = table.substring(0, p);
                        tableName = table.substring(p + 1);
                    }
                            
                    Util_Logger.debug(logger, "Detected data model audit table " + table + ", " + " table_name=" + tableName + "   schema=" + schema);
                    
                    history.addAll(getAuditTableContent(schema, tableName));
                }
            }
        }

        for (DataModelUpdates h : history)
        {
            // Electricity is tested first, so a row that has both version columns filled in is
            // labelled Electricity.
            if (!Util.isBlank(h.getMMSDMVersion()))
            {
                h.DataModelType = "Electricity";
                h.DataModelVersion = h.getMMSDMVersion();
                h.ChangeNotice = h.getNEMChangeNotice();
            }
            else if (!Util.isBlank(h.getGASDMVersion()))
            {
                h.DataModelType = "Gas";
                h.DataModelVersion = h.getGASDMVersion();
                h.ChangeNotice = h.getGasChangeNotice();
            }
            else
            {
                h.DataModelType = "Unknown";
                h.DataModelVersion = "Unknown";
                h.ChangeNotice = "Unknown";
            }
        }

        // Comparing o2 to o1 reverses the natural order, so the most recent installation date
        // comes first.
        history.sort((DataModelUpdates o1, DataModelUpdates o2) -> o2.getInstallationDate().compareTo(o1.getInstallationDate()));
        
        json = JsonUtilities.listToJson(history);
        
        return json;
    }
}
