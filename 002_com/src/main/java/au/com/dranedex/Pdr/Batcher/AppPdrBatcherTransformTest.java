/*
 * Applies a translation specification to one local input file, as pdrBatcher would to a data
 * source file, and logs the files produced. The manager is set up with no extra services. The -i,
 * -t and optional -ds options are then parsed and checked, and any problem prints usage and exits
 * with 1. The translation text is resolved into a translator config, against the named data source
 * if one is given. That config is passed with the input file and its directory to the translation
 * utility. An exception during translation prints a stack trace and skips the manager shutdown.
 */
package au.com.dranedex.Pdr.Batcher;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerConfigTranslator;
import au.com.dranedex.Pdr.Batcher.Translation.pdrFileTranslationUtil;

import java.io.File;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains the main entry point for the testing transforms of files
 * according to the setup of a pdrBatcher data source
 * This test harness is very useful during interface configuration, allowing testing
 * of the entire pdrBatcher processing directly.
 * 
 */
public class AppPdrBatcherTransformTest
{
    private static Logger logger = LoggerFactory.getLogger(AppPdrBatcherTransformTest.class);

    /**
     * HelpFormatter prints the usage to standard output, while the worked examples that follow go
     * to standard error.
     */
    private static void outputHelpInfo(Options objOptions)
    {
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("AppPdrBatcherTransformTest", objOptions);
        System.err.println("");
        System.err.println("Example 1: Modify column name in first line of a gas INT file and rename the file");
        System.err.println("pdrBatcherTransformTest.bat \"REPLACE -find current_date -replace curr_date -to_line 1|RENAME -name DWGM_{name}.gascsv\" int111_v5_sdpc_1~20210318131932.csv");
        System.err.println("");
        System.err.println("Example 2: Transform a NEMCSV file to JSON");
        System.err.println("pdrBatcherTransformTest.bat NEMCSV_TO_JSON PUBLIC_DISPATCHIS_202008120505_0000000418405314_LEGACY.CSV");
        System.err.println("");
        System.err.println("Please refer to pdrBatcher.properties for documentation of available file translation functions");
    }
    
    public static void main(String[] args) throws Exception
    {
        ApplicationManager appMgr = ApplicationManager.getInstance();
        // The default start options request no file system, web or messaging services, and
        // AppPdrBatcher.class is passed as the application class.
        appMgr.init(pdrBatcher.PROPERTIES_FILE, "AppPdrBatcherTransformTest", "7.6.1", "batcher", AppPdrBatcher.class, appMgr.buildStartOptions());
  
        Options options = new Options();
        options.addRequiredOption("i", "input", true, "The input file to process");
        options.addRequiredOption("t", "translation", true, "Translation specification");
        options.addOption("ds", "data_source", true, "Translation specification");
        
        CommandLineParser parser = new DefaultParser();
        CommandLine cmd = null;
        try
        {
            // A missing -i or -t makes parsing fail here, so the blank checks below only catch
            // options given with empty values.
            cmd = parser.parse(options, args);
        } 
        catch (Exception e) 
        {
            System.err.println( e.getMessage() );
            
            outputHelpInfo(options);
            System.exit(1);
        }
        
        String inputFile = cmd.getOptionValue("input");
        String translation = cmd.getOptionValue("translation");
        // With no -ds the data source is null, and the translation is resolved without one.
        String dataSource = cmd.getOptionValue("data_source", null);
        
        if(Util.isBlank(inputFile))
        {
            Util_Logger.errorNoRaise(logger, "Input File not specified");
            outputHelpInfo(options);
            System.exit(1);
        }
        else
        {   
            // The input must already exist; a wrong path exits with 1 before any translation work.
            if(!FileUtilities.fileExists(inputFile))
            {
                Util_Logger.errorNoRaise(logger, "Input File " + inputFile + " not found");
                outputHelpInfo(options);
                System.exit(1);
            }
        }
        
        if(Util.isBlank(translation))
        {
            Util_Logger.errorNoRaise(logger, "Translation not specified");
            outputHelpInfo(options);
            System.exit(1);
        }
        

        pdrBatcherHandlerConfigTranslator objConfig = new pdrBatcherHandlerConfigTranslator();
        // Resolution runs outside the try block, so an exception here leaves main rather than
        // reaching the stack trace handler.
        objConfig.TranslationSpec = pdrFileTranslationUtil.resolveConfig(translation, dataSource);
        
        try
        {
            File objFile = new File(inputFile);
            // Wrapping the file in fsFileInfo supplies the directory handed to the translation
            // call below.
            fsFileInfo objInfo = new fsFileInfo(objFile);
            
            Util_Logger.info(logger, "Input file is " + inputFile);
            Util_Logger.info(logger, "Performing translation " + translation);
            // Input file info, translator config and the input's directory are passed to the
            // translation utility; the returned list holds the generated files and may be null.
            List<fsFileInfo> objOutputFiles = pdrFileTranslationUtil.transformSourceFile(objInfo, objConfig, objInfo.getDirectory(), 0);
            
            // A null result logs nothing and is not reported as an error.
            if(objOutputFiles != null)
            {   
                // Log the names of all generated new files
                for(fsFileInfo objOutput : objOutputFiles)
                    Util_Logger.info(logger, "Generated output file " + objOutput.getPath());
            }
            // Shutdown is reached only when the translation completes without an exception.
            appMgr.shutdown();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
