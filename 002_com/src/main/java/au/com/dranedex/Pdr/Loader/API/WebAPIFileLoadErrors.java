/*
 * Lists files left in the configured error folder and moves chosen ones back for loading. The GET
 * handler gathers .zip and .csv files, optionally filtered by date range, wildcard mask and file
 * id taken from Params, and reports each one with an id derived from its name. The POST handler
 * takes a JSON list of such filters and moves every matching file into the trickle reports folder,
 * then returns a count message. Both handlers use getFilenameFilter and getFileIdFromName, so
 * listing and reprocessing select files by the same rules.
 */
package au.com.dranedex.Pdr.Loader.API;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebContent.MediaType;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;

import java.io.File;
import java.io.FileFilter;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebPath(value = "/api/app/fileloaderrors")
public class WebAPIFileLoadErrors
{
    private static Logger logger = LoggerFactory.getLogger(WebAPIFileLoadErrors.class);
    
    /**
     * Read only by the GET handler for optional filter values. When it is null, only the zip/csv
     * rule applies.
     */
    public Map<String, String> Params;
    
    /**
     * Strips the extension, splits the name on underscores, skips the first token, and joins the
     * following tokens until it reaches the first integer token. For example,
     * "ABC_DEF_GHI_123_456.csv" gives "DEF_GHI". A name without an underscore gives an empty
     * string.
     */
    private static String getFileIdFromName(String filename)
    {
        String fileId = "";
        {
            // The greater-than-zero test keeps the full name when its only dot is the first
            // character.
            if (filename.lastIndexOf('.') > 0)
            {
                filename = filename.substring(0, filename.lastIndexOf('.'));
            }

            String[] cols = Util.getColumns(filename, '_');
            if (cols != null && cols.length > 1)
            {                                
                // Starting at index 1 drops the first token from the id.
                for (int i = 1; i < cols.length; i++)
                {
                    if (Util.isInteger(cols[i]))
                    {
                        break;
                    }

                    if (fileId.length() > 0)
                    {
                        fileId += "_";
                    }

                    fileId += cols[i];
                }            
            }
        }

        return fileId;
    }
    
    /**
     * Accepts only names ending in .zip or .csv, in any case, and then applies each set criterion
     * from the action. The date bounds use strict before and after tests, so a time equal to a
     * bound passes. A null action accepts every zip or csv file.
     */
    private FileFilter getFilenameFilter(errorFileAction action)
    {
        return new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                boolean result = false;
                
                if (pathname.getName().toUpperCase().endsWith(".ZIP") ||
                    pathname.getName().toUpperCase().endsWith(".CSV"))
                {
                    // Date filtering uses the file's last-modified time, not any date embedded in
                    // its name.
                    Date d = new Date(pathname.lastModified());

                    boolean fromOk = true;
                    boolean toOk = true;
                    boolean maskOk = true;
                    boolean idOk = true;

                    if (action != null)
                    {
                        // Now apply the users filters...

                        if (action.FromDateTime != null && d.before(action.FromDateTime))
                        {
                            fromOk = false;
                        }
                        if (action.ToDateTime != null && d.after(action.ToDateTime))
                        {
                            toOk = false;
                        }
                        if (!Util.isBlank(action.FileMask))
                        {
                            // Do pattern matching...
                            maskOk = Util.wildCardMatch(action.FileMask, pathname.getName());
                        }
                        if (!Util.isBlank(action.FileId))
                        {
                            // Compare the file id taken from the name...
                            String id = WebAPIFileLoadErrors.getFileIdFromName(pathname.getName());
                            // The stored FileId is compared case-insensitively with the id derived
                            // from the name by the same rule the listing uses.
                            idOk = action.FileId.equalsIgnoreCase(id);
                        }
                    }

                    if (fromOk && toOk && maskOk && idOk)
                    {
                        result = true;
                    }
                }
                
                return result;
            }
        };
    }
    
    @WebGET(Action = AuthorisationActionEnum.READ)
    @WebContent(MediaType.APPLICATION_JSON)
    public String getFailedFileLoadSummary() throws Exception
    {
        String json = null;
        
        errorFileSummary summary = new errorFileSummary();

        Properties configuration = ApplicationManager.getInstance().getConfiguration();
        if (configuration != null)
        {
            // A missing or blank property, a path that is not a folder, and missing configuration
            // each raise an exception instead of returning an empty list.
            String errorFolder = configuration.getProperty("file_error_dir", null);
            if (!Util.isBlank(errorFolder))
            {
                File ef = new File(errorFolder);
                if (ef.isDirectory())
                {
                    errorFileAction action = new errorFileAction();
                    
                    if (Params != null)
                    {
                        String fromDateTime = Params.get("fromDateTime");
                        if (!Util.isBlank(fromDateTime))
                        {
                            // Date strings must use the dd/MM/yyyy HH:mm:ss pattern.
                            action.FromDateTime = Util.strToDate(fromDateTime, "dd/MM/yyyy HH:mm:ss");
                        }
                        
                        String toDateTime = Params.get("toDateTime");
                        if (!Util.isBlank(toDateTime))
                        {
                            action.ToDateTime = Util.strToDate(toDateTime, "dd/MM/yyyy HH:mm:ss");
                        }

                        // Mask and id are taken as given. A blank value disables that check in the
                        // filter.
                        action.FileMask = Params.get("fileMask");
                        action.FileId = Params.get("fileID");
                    }
                    
                    // listFiles returns null on an I/O error, in which case the summary is
                    // returned with no entries.
                    File[] failedFiles = ef.listFiles(getFilenameFilter(action));
                    if (failedFiles != null)
                    {
                        for (File f : failedFiles)
                        {
                            errorFileDetailRec detail = new errorFileDetailRec();
                            detail.FileId = getFileIdFromName(f.getName());
                            detail.Filename = f.getName();
                            detail.ModifiedDateTime = new Date(f.lastModified());

                            summary.addDetailRec(detail);
                        }
                    }                                    
                }
                else
                {
                    throw new Exception("Invalid configuration, file_error_dir is not a valid folder location");
                }
            }
            else
            {
                throw new Exception("Invalid configuration, file_error_dir is not defined");
            }
        }
        else
        {
            throw new Exception("Unable to extract properties configuration");
        }
        
        json = JsonUtilities.toJson(summary);
        return json;
    }

    @WebPOST(Action = AuthorisationActionEnum.WRITE)
    @WebContent(MediaType.APPLICATION_JSON)
    public String reprocessFailedFileLoads(@WebParam(source = "_body", mandatory = true, validatorParam = WebParamValidationEnum.PASSTHROUGH) String data) throws Exception
    {
        String message = null;
        
        // A blank body throws, while a parsed body with no usable list returns an explanatory
        // message instead.
        if (Util.isBlank(data))
        {
            throw new Exception("Detected empty POST data");
        }
        else
        {
            errorFileActionSet actionSet = JsonUtilities.fromJson(data, errorFileActionSet.class);
            if (actionSet.list == null)
            {
                message = "Detected invalid POST data";
            }
            else if (actionSet.list.isEmpty())
            {
                message = "Detected empty list of files for reprocessing";
            }
            else
            {
                int count = 0;
                Properties configuration = ApplicationManager.getInstance().getConfiguration();
                if (configuration != null)
                {
                    String errorFolder = configuration.getProperty("file_error_dir", null);
                    String targetFolder = configuration.getProperty("file_trickle_reports_dir", null);
                    
                    if (Util.isBlank(errorFolder))
                    {
                        message = "Internal error file_error_dir is not defined in properties configuration file";
                    }
                    else if (Util.isBlank(targetFolder))
                    {
                        message = "Internal error file_trickle_reports_dir is not defined in properties configuration file";
                    }
                    else
                    {
                        File ef = new File(errorFolder);
                        if (ef.isDirectory())
                        {
                            // Each action lists the folder afresh. A file moved by an earlier
                            // action is already gone, so it is moved at most once even if several
                            // filters match it.
                            for (errorFileAction action : actionSet.list)
                            {
                                // Jump forward by 1 second ready for comparison.
                                
                                action.ToDateTime = Util.dateOffset(action.ToDateTime, 1, Calendar.SECOND);
                                
                                // Because the upper bound was pushed forward one second, a file
                                // modified at 10:00:00.400 still passes when the requested upper
                                // bound is 10:00:00.
                                File[] failedFiles = ef.listFiles(getFilenameFilter(action));
                                if (failedFiles != null)
                                {
                                    for (File f : failedFiles)
                                    {
                                        try
                                        {
                                            File tf = new File(targetFolder, f.getName());
                                            
                                            // A failed move is logged and skipped. Only successful
                                            // moves add to the count.
                                            FileUtilities.renameFile(f, tf);
                                            
                                            count++;
                                        }
                                        catch (Exception e)
                                        {
                                            Util_Logger.warning(logger, "Error moving file " + f.getName() + " from Error folder to ReportsTrickle folder: " + e.getMessage(), e);
                                        }
                                    }
                                }
                            }
                        }
                            
                       // This message is also returned when the error path is not a folder, in
                       // which case it reports 0 files.
                       message = "Moved " + count + " files from Error folder for re-processing";
                    }
                } 
            }
        }

        return message;
    }    
}
