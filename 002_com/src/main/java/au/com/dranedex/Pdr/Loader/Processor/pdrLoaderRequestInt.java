package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dranedex.Pdr.Loader.pdrLoader;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;

import java.sql.Connection;

/**
 * Base for request handlers. processColumns must run before process, because it records the header
 * and finds the INSTANCE column.
 */
public abstract class pdrLoaderRequestInt {
						
	private String itsInstanceIdentifier ;
	private int itsInstanceIndex;
	String itsColumns[];
	
	public abstract String getRequestType();
	
	public abstract void process(Connection conn, String columns[]) throws ApplicationException;
	
	protected void processColumns(String columns[]) {		
		itsColumns=columns ;
		itsInstanceIdentifier=Util.getProperty(pdrLoader.PROPERTIES_FILE, "instance_identifier", "");
		itsInstanceIndex=findIndex("INSTANCE");
		registerColumns();
	}
	
	// register additional columns derived from request type that are required for processing  
	public void registerColumns() {}
	
	/**
	 * columns must follow the header layout passed to processColumns, since the instance column is
	 * looked up by its position there.
	 */
	protected boolean relevantForThisInstance(String columns[]) {
		boolean found=false;
		
		// request files dont have to define an instance column - if missing, asssume it applies to all 
		if ( itsInstanceIndex < 0 ) { 
			found=true;								
		} else {
			// The comparison ignores case. A missing value counts as empty, so it matches only an
			// empty configured identifier.
			if ( Util.noNull(columns[itsInstanceIndex]).equalsIgnoreCase(itsInstanceIdentifier) ) {
				found=true;
			}
		}
		
		return found;
	}
	
	/**
	 * Returns the first column matching the name, ignoring case, or -1 if none matches.
	 */
	protected int findIndex(String columnName) {
		
		int index = -1 ; // default to missing entry
		
		if ( itsColumns != null ) {
			for ( int i=0; i<itsColumns.length; i++ ) {
				if ( Util.noNull(itsColumns[i]).equalsIgnoreCase(columnName) ) {
					index=i;
					break;
				}
			}
		}
						
		return index ;				
	}	
}
