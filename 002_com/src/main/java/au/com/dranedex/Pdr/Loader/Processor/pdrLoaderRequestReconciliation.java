/*
 * Handles RECONCILE request lines by asking the recovery manager to force a reconciliation.
 */
package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dranedex.Pdr.Loader.Recovery.pdrRecoveryManager;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderRequestReconciliation extends pdrLoaderRequestInt {
	private static Logger logger = LoggerFactory.getLogger(pdrLoaderRequestReconciliation.class);		


	public String getRequestType() {
		return "RECONCILE" ;
	}
	
	@Override
	public void process(Connection conn, String[] columns) throws ApplicationException {
		try {
			// Acts only when the line's INSTANCE column matches this instance, or when the file
			// has no such column.
			if ( relevantForThisInstance(columns) ) {
				pdrRecoveryManager.getInstance().forceReconciliation();				
			}
		} catch ( Exception e ) {
			// Failures are logged through Util_Logger.error.
			Util_Logger.error(logger, "Error setting trigger to perform reconciliation:"+e.getMessage(),e);					
		}
	}
}
