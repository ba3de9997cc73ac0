/*
 * Handles CONFIG_DUMP request lines by writing a trigger value into the loader's configuration.
 */
package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dranedex.Pdr.Loader.pdrLoader;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderRequestConfigDump extends pdrLoaderRequestInt {
	private static Logger logger = LoggerFactory.getLogger(pdrLoaderRequestConfigDump.class);		


	public String getRequestType() {
		return "CONFIG_DUMP" ;
	}
	
	@Override
	public void process(Connection conn, String[] columns) throws ApplicationException {
		try {
			// Only a line whose INSTANCE column matches this instance, or any line in a file
			// without that column, sets the trigger.
			if ( relevantForThisInstance(columns) ) { 
				pdrLoader pdrl=(pdrLoader)ApplicationManager.getInstance().getApplication();

				// Writes the current time, formatted dd/MM/yyyy HH:mm:ss, as STATUS of the SUPPORT
				// entry.
				pdrl.updateConfig(conn,"SUPPORT","Support Configuraton Dump","STATUS",Util.dateToStr(new Date(), "dd/MM/yyyy HH:mm:ss"));
				Util_Logger.info(logger, "Updated trigger for generation of support dump file");
			}
		} catch ( Exception e ) {
			// Failures are logged through Util_Logger.error.
			Util_Logger.error(logger, "Error setting trigger for support dump file: "+e.getMessage(),e);					
		}		
	}
}
