package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dranedex.Pdr.Loader.pdrLoaderThreadStatusInt;

import java.io.FileInputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process for XML files that represent a table of data within a simple node structure.
 * This is for any generic XML data.  
 * If specific business is required for a particular report, such as dealing with child records
 * or other more complex linkages then a more specific implementation should be created.  
 */
public class pdrLoaderFileXML extends pdrLoaderFileBaseData implements pdrLoaderFileInt {
	private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileXML.class);

	/************************************************************************************
	* Interface method implementations
	*/

	@Override	
	public String getFileType() {	
		return "xml";
	}
	

	@Override
	public boolean loadsData() {
		return true;
	}


	@Override
	public boolean checkForPauseStatus() {
		return true;
	}


	@Override
	public void deriveTaskParametersFromFile(pdrLoaderTask theTask) throws ApplicationException {
		// Matching is case-insensitive because the whole name is upper-cased before it is split.
		String fName = theTask.getName().toUpperCase();
		
		// Trim off extension
		if(fName.indexOf(".")>=0) {
			// Cuts at the last dot only, so "A~B~C~1.V2.XML" keeps "A~B~C~1.V2" and the version
			// part then fails to parse as an integer.
			fName = fName.substring(0, fName.lastIndexOf("."));
		}
		
		// Split into component parts
		String[] nameParts = fName.split("~");

		// Process as appropriate for the report family. 
		// For this type of report we are taking the first block of the report name as the filemask/reportId  
		// and then the after this we expect to find the ReportName, ReportSubType & ReportVersion 
		if(nameParts.length>=4) {
			theTask.setReportType(nameParts[0]);
			String reportName = nameParts[1];
			String reportSubType = nameParts[2];
			// Throws NumberFormatException if the fourth part is not an integer. Parts beyond the
			// fourth are ignored.
			int reportVersion = Integer.parseInt(nameParts[3]);

			// For this report type the name identifier is the filemask
			theTask.setFileId(nameParts[0]);
			setReportParameters(reportName, reportSubType, reportVersion);
		}
		else {
			// Logs and raises, so the loader moves the file to the error folder.
			Util_Logger.error(logger, "Invalid generic XML report name, expecting filemask ${ReportType}~${ReportName}~${ReportSubType}~${ReportVersion}~{ any other data }.xml");
		}
	}

	
	/**
	 * Performs any required data cleansing that applies to all fields 
	 */
	private String processValue(String theValue) {
		// Trims the value, then maps "NaN", "null" (any case) and blank text to null so they load
		// as SQL nulls. A null input stays null.
		String value = theValue;

		if(value!=null) {
			value = value.trim();
			if(value.equalsIgnoreCase("NaN")) {
				value = null;			
			}
			else if(value.equalsIgnoreCase("null")) {
				value = null;
			}
			else if(value.length()==0) {
				value = null;
			}
		}
		
		return value;
	}

	/*
	 * Implements processing using the STAX parsing API
	 */
	@Override
	public int processFileContents(final Connection theConnection, final pdrLoaderTask theTask) throws ApplicationException {
		int rowCount = 0; 
		List columns = null;
		
		// Get the XML
		XMLInputFactory factory = XMLInputFactory.newInstance();

		// This blocks access to external DTDs for that factory
		factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		// This causes the parser to not load any external schemas
		factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
		// Delivers a field's text (split at entity references or CDATA) as one CHARACTERS event
		factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);

		try(FileInputStream xml = new FileInputStream(theTask.getFilename())) {
			XMLStreamReader stream = factory.createXMLStreamReader(xml);

			// The initial event is START_DOCUMENT, and it is overwritten by the first next()
			// below.
			int eventId = stream.getEventType();

			// Level 1 is the root element, level 2 is one row block and level 3 is one field
			// element inside a block.
			int level = 0;
			Map<String,String> rowValues = new HashMap<String,String>();
			
			while (stream.hasNext()) {
			   eventId = stream.next();
			   
			   if(eventId==XMLStreamConstants.START_ELEMENT) {
			       level++;

				   String key = stream.getName().getLocalPart();
			       
				   // extract any attributes at the block level
			       if(level==2) {
					   for(int i=0; i<stream.getAttributeCount(); i++) {
						   // Attributes on the row block become fields of the row. A later field
						   // element with the same name overwrites the attribute's value.
						   rowValues.put(stream.getAttributeLocalName(i), processValue(stream.getAttributeValue(i)));
					   }
				   }

			       // extract any values at the field level
				   else if(level==3) {				   
					   // Reads ahead to the field's text. An empty field yields END_ELEMENT here,
					   // which the check further down then handles; its column is kept with a null
					   // value. Text split over several CHARACTERS events is joined by the
					   // coalescing factory.
					   eventId = stream.next();
					   
					   if(eventId==XMLStreamConstants.CHARACTERS) {
						   rowValues.put(key, processValue(stream.getText()));
					   }
					   else if(eventId==XMLStreamConstants.END_ELEMENT) {
						   rowValues.put(key, null);
					   }
				   }
			   }
			   
			   // process row if at end of block
			   if(eventId==XMLStreamConstants.END_ELEMENT) {
			       level--;
			       
			       // Back at level 1 means one row block has just closed.
			       if(level==1) {

					   // If the column list is not populated then populate it and create the prepared statement
					   // getting the columns from the first XML entity processed.
					   if(columns==null) {
						   columns = new ArrayList<String>();
						   
						   Set<Map.Entry<String, String>> entries = rowValues.entrySet();

						   // HashMap iteration order fixes the column order, and every later row
						   // is aligned to it by name.
						   for  (Map.Entry<String, String> entry : entries) {
							   columns.add(entry.getKey());
						   }
		
						   // Prepare the insert and update statements
						   processBlockInfo(theConnection, (String[])columns.toArray(new String[columns.size()]));
					   }

					   // build array of values to pass to the runtime processing to handle the data
					   // ensuring that we conform to the column order expected 
					   String[] dataVals = new String[columns.size()];
					   for(int i=0; i<columns.size(); i++) {
						   // A column missing from this row gives null.
						   dataVals[i] = rowValues.get(columns.get(i));
					   } 
					   
					   // perform any required table specific handling  
					   formatDateFields(dataVals);

					   // process the block of data for the current report/recordset
					   processBlockData(theConnection, dataVals);
					   rowCount++;
					   // The map is cleared so values from one row never carry into the next.
					   rowValues.clear();
					}
				}			   
			 }		
			
		} catch (Exception e) {
			// Any failure, including parse and database errors, is logged and raised, so the file
			// fails.
			Util_Logger.error(logger, "Error processing XML data in file " + theTask.getName() + ": " + e.getMessage(), e);
		} 

		// Counts row blocks passed to processBlockData, not rows confirmed by the database.
		return rowCount;
	}
	
}
