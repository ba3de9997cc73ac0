/*
 * Copies named property values from one properties file into another. args[0] is the target file,
 * args[1] is the source file, and any further arguments are property names. Each name's value is
 * read from the source and logged, then all names and values go together to the inherited
 * processFile for the target. The method returns true only when nothing throws. Errors are logged
 * instead of propagated, and finishProcess runs on every path.
 */
package au.com.dorrodor.izpack.install;

import au.com.dorrodor.Common.Java.Util;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;

import java.util.Properties;
import java.util.logging.Logger;

public class propertiesFileMerge extends propertiesFileUpdater {

    private static final Logger logger = Logger.getLogger(propertiesFileMerge.class.getName());

    @Override
    public boolean run(AbstractUIProcessHandler handler, String[] args) {
        boolean result = false;

        UIProcessHandlerWithLogging uiProcessHandler = new UIProcessHandlerWithLogging(handler,logger);
        // The "Unknown" placeholders keep the error message readable when args has fewer than two
        // entries and indexing throws before the file names are assigned.
        String toFile = "Unknown";
        String fromFile = "Unknown";

        try {
            uiProcessHandler.startProcess("Property Merge");
            toFile = args[0];
            fromFile = args[1];
            // Retrieve update properties object
            Properties fromObject = Util.getPropertiesObject(fromFile);

            // Both arrays are sized to the names after the two file arguments. With exactly two
            // arguments they are empty, so processFile receives no names.
            String[] names = new String[args.length-2];
            String[] values = new String[args.length-2];
            for (int i = 2; i < args.length;i++) {
                names[i-2] = args[i];
                // A name missing from the source file yields null here, because null is passed as
                // the default.
                values[i-2] = Util.getProperty(fromObject, args[i],null);
                uiProcessHandler.logOutput("Merging " + args[i] + " ...");
            }

            processFile(toFile, names,values);

            result = true;
        }
        catch (Exception e) {
            uiProcessHandler.logOutput("Error processing updates from " + fromFile + " to " + toFile + ": " + e.getMessage(), e);
        }
        finally {
            uiProcessHandler.finishProcess();
        }

        return(result);
    }
    
    public static void main(String[] args) throws Exception {
    	new propertiesFileMerge().run(null, args);
    }
}
