package au.com.dranedex.Pdr.Loader.Processor;

import au.com.dranedex.Pdr.Loader.pdrLoaderTask;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads a JSON report whose top-level "data" object holds one array of row objects per section;
 * each section is loaded as its own block.
 */
public class pdrLoaderFileJson extends pdrLoaderFileBaseData implements pdrLoaderFileInt {
	private static Logger logger = LoggerFactory.getLogger(pdrLoaderFileJson.class);
	protected int itsRecordNo ;
	private String itsReportName;
	private int itsVersion ;

	protected DbHandler dbH;

	public String getFileType() {
		return "json";
	}

	@Override
	public void configure(pdrLoaderFileDataLoadConfig config) {
		super.configure(config);
		// Source timestamps are ISO-8601 with an offset; date columns are reformatted only when
		// this differs from the database handler's format.
		Config.JavaDateFormat="yyyy-MM-dd'T'HH:mm:ssXXX";
	}
	public boolean loadsData() {
		return true;
	}
	public boolean checkForPauseStatus() {
		return true;
	}

	/**
	 * Parse failures are logged rather than rethrown, so the report type and version may stay
	 * unset; the database handler is fetched either way.
	 */
	public void deriveTaskParametersFromFile(pdrLoaderTask aTask) throws ApplicationException {

		//File name is -  ${Confidentiality}_${ReportType}_V${Version}_${Timestamp}.json 
		try {
			String filename=aTask.getName();

			// chop off extension
			if ( filename.indexOf(".") >= 0 ) {
				filename=filename.substring(0,filename.lastIndexOf("."));
			}
			// The report type may itself contain underscores, so it is rebuilt from every field
			// between the first and the last two. For example, "C_DAILY_PRICE_V3_20240101120000"
			// gives type "DAILY_PRICE", version 3.
			String fields[]=Util.getColumns(filename,'_');

			int i=0;
			aTask.setConfidentiality(fields[i++]);

			StringBuilder sb=new StringBuilder();
			String sep="";
			for ( ; i<fields.length-2; ) {
				sb.append(sep).append(fields[i++]);
				sep="_";
			}			
			aTask.setReportType(sb.toString());

			// Drops the leading "V" before parsing the version number.
			itsVersion=Integer.parseInt(fields[i++].substring(1));

			try {
				String ts=fields[fields.length-1] ;
				// chop off extension
				if ( ts.indexOf(".") >= 0 ) {
					ts=ts.substring(0,ts.lastIndexOf("."));
				}
				setFileGenerateTime(Util.strToDate(ts,"yyyyMMddHHmmss"));
			} catch ( Exception e ) {
				Util_Logger.warning(logger,"Error extracting timestamp file filename "+filename+": "+e.getMessage(), e);
			}
		} catch ( Exception e1 ) {
			Util_Logger.error(logger,"Invalid JSON report name, expecting filemask ${Confidentiality}_${ReportType}_V${Version}_${Timestamp}.json: "+e1.getMessage(),e1);		
		}

		dbH=DbManager.getDbHandler();

	}

	// process each block of a json data block 
	private int processJsonDataBlock(Connection conn, String section, JsonArray dataBlock) throws Exception {

		itsRecordNo=0;
		int rowCount=0 ;

		itsReportName=section ;

		// The upper-cased section name serves as the report name, with "NULL" as the sub type.
		setReportParameters(itsReportName.toUpperCase(), "NULL", itsVersion);

		if ( dataBlock != null ) {
			if ( dataBlock.size() > 0 ) {					

				List<String> updates = new ArrayList<String>();

				// establish columns from first array element - all records in block should match 
				JsonElement el = dataBlock.get(0);
				JsonObject jo=el.getAsJsonObject();

				for ( Map.Entry<String, JsonElement> record : jo.entrySet() ) {
					updates.add(record.getKey());	
				}

				processBlockInfo(conn,updates.toArray(new String[updates.size()]));
				Map<Integer,String> dateFields=null;

				if ( !Util.isBlank(Config.JavaDateFormat) && !Config.JavaDateFormat.equalsIgnoreCase(dbH.getJavaDateFormat()) ) {
					dateFields=getDateFields();
				}

				// process each row in the json object 
				for ( int i=0; i<dataBlock.size();i++  ) {							

					String[] columns=new String[updates.size()];
					el=dataBlock.get(i);
					jo=el.getAsJsonObject();

					// json doesnt order the record items, so build the data from the info block column names 
					for ( int p=0; p< updates.size(); p++ ) {
						String columnName=updates.get(p);
						JsonElement jed=jo.get(columnName);
						// A key missing from a row, like an explicit JSON null, leaves the
						// column null.
						if ( jed != null && !jed.isJsonNull() ) {
							columns[p]=jed.getAsString();
						}

						// A column literally named "null" is always loaded as null, whatever the
						// row holds.
						if ( Util.noNull(columnName).equalsIgnoreCase("null") ) {
							columns[p]=null;
						}
					}

					if ( dateFields != null ) {
						for ( int j : dateFields.keySet() ) {
							if ( Util.isBlank(columns[j]) == false ) {
								String dateFormat=dateFields.get(j);
								// Date columns are converted from the JSON format to the
								// database's own format; blank values are left as they are.
								columns[j]=Util.dateToStr(Util.strToDate(columns[j], Config.JavaDateFormat),dateFormat);	
							}
						}
					}

					processBlockData(conn,columns);
					rowCount++;
					// Kept in a field so the error message in processFileContents can name the
					// failing record.
					itsRecordNo++;
				}
			}
		}

		return rowCount ;
	}

	public int processFileContents(Connection conn, pdrLoaderTask aTask) throws ApplicationException {

		int rowCount=0 ;

		BufferedReader br = null;

		try {

			br=new BufferedReader(new FileReader(aTask.getFilename()));
			// The date format set here has no effect, because the document is read as a JsonObject
			// tree.
			Gson gson=new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX").setPrettyPrinting().create();
			JsonObject jo=gson.fromJson(br, JsonObject.class);

			JsonObject data=jo.getAsJsonObject("data");

			// each data block will be processed as a separate object ( as each may contain different rows / columns)
			for ( Map.Entry<String, JsonElement> record : data.entrySet() ) {					
				String section=record.getKey();	
				JsonArray dataBlock=data.getAsJsonArray(section);
				rowCount+=processJsonDataBlock(conn,section,dataBlock);
			}				

			br.close();
		} catch ( Exception e ) {
			// br can be null if opening the file failed, so the close is guarded; any error is
			// logged and raised, so the file fails.
			try { br.close(); } catch ( Exception e2 ) {}
			Util_Logger.error(logger,"Error processing record "+itsRecordNo+" in section "+itsReportName+" in file "+aTask.getName()+": "+e.getMessage(),e);
		}

		return rowCount ;

	}

}
