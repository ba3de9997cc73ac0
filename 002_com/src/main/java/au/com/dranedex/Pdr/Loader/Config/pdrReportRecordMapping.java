/*
 * Maps one source column to one destination column, with an optional transform type and parameter
 * read from a database row or from XML. The transform handler, database field and CSV column
 * number are runtime-only, neither serialized nor written to XML, and are attached through their
 * setters after loading. getTransform hands back whatever handler setTransform last stored,
 * logging a warning when none is present.
 */
package au.com.dranedex.Pdr.Loader.Config;

import au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxInt;
import au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxNone;
import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Database.DbHandlerField;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XStreamAlias("ColumnMapping")
public class pdrReportRecordMapping implements Cloneable, Serializable {

    private static Logger logger = LoggerFactory.getLogger(pdrReportRecordMapping.class);
    @SuppressWarnings("unused")
	@XStreamAlias("SourceColumn")
	private String itsSourceColumn;
    @SuppressWarnings("unused")
	@XStreamAlias("DestinationColumn")
	private String itsDestinationColumn;
	@SuppressWarnings("unused")
	@XStreamOmitField
	private transient int itsCsvFileColumnNo;

	/*
	 * Only the transform type name is serialised; the transform handler itself is
	 * attached at runtime and may be missing.
	 */
    @SuppressWarnings("unused")
	@XStreamAlias("TransformType")
	private String itsTransformType = "NONE";
    @SuppressWarnings("unused")
	@XStreamAlias("TransformParam1")
	private String itsTransformParam1;
	@XStreamOmitField
    @SuppressWarnings("unused")
	private transient pdrFieldTxInt itsTransform;
	@XStreamOmitField
    @SuppressWarnings("unused")
    private transient boolean itsTransformValid;
	@XStreamOmitField
	@SuppressWarnings("unused")
	private transient DbHandlerField itsDbField;


     /**
      * Every new instance starts with a pdrFieldTxNone handler, so itsTransformValid is true until
      * setTransform is called with null.
      */
     public pdrReportRecordMapping(){
         setTransform(new pdrFieldTxNone());
    }

	@Override
	public Object clone() {
		pdrReportRecordMapping objReportRecordMapping =null;
		try{
			objReportRecordMapping=(pdrReportRecordMapping)super.clone();			
		}catch(CloneNotSupportedException e){			
		}
		return objReportRecordMapping;
	}

	
	/**
	 * TRANSFORM_TYPE overwrites the "NONE" default, and a NULL column leaves it null; the handler
	 * is not changed here, so it stays whatever was set before.
	 */
	public void loadProperties(ResultSet resultSet) throws SQLException{
		itsSourceColumn = resultSet.getString("SOURCE_COLUMN");
		itsDestinationColumn = resultSet.getString("DESTINATION_COLUMN");
		itsTransformType = resultSet.getString("TRANSFORM_TYPE");
		/* the parameter column comes with the 7.6 upgrade, so scan metadata */
		ResultSetMetaData meta = resultSet.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++)
			if (meta.getColumnName(i).equalsIgnoreCase("TRANSFORM_PARAM1"))
				itsTransformParam1 = resultSet.getString(i);
	}

	public String getSourceColumn() {
		return itsSourceColumn;
	}
	public void setSourceColumn(String itsSourceColumn) {
		this.itsSourceColumn = itsSourceColumn;
	}

	public String getDestinationColumn() {
		return itsDestinationColumn;
	}
	public void setDestinationColumn(String itsDestinationColumn) {
		this.itsDestinationColumn = itsDestinationColumn;
	}

	/**
	 * Runtime only; it is 0 until setCsvFileColumnNo is called.
	 */
	public int getCsvFileColumnNo() {
		return itsCsvFileColumnNo;
	}
	public void setCsvFileColumnNo(int itsCsvFileColumnNo) {
		this.itsCsvFileColumnNo = itsCsvFileColumnNo;
	}

	public DbHandlerField getDbField() {
		return itsDbField;
	}
	/**
	 * The argument must be non-null, since its field name is read right after it is stored.
	 */
	public void setDbField(DbHandlerField itsDbField) {
		this.itsDbField = itsDbField;
		itsDestinationColumn = itsDbField.getFieldName(); // destination column follows the database field
	}

	public String getTransformType() {
		return itsTransformType;
	}

	public String getTransformParam1() {
		return itsTransformParam1;
	}
	
	/**
	 * Logs a warning but still returns the stored handler, which is null whenever the flag is
	 * false, so callers receive null rather than an exception.
	 */
	public pdrFieldTxInt getTransform() throws ApplicationException {
		if (!itsTransformValid)
			Util_Logger.warning(logger, "Detected invalid transform handler " + itsTransformType, null);

		return itsTransform;
	}
	public void setTransform(pdrFieldTxInt itsTransform) {
		this.itsTransform = itsTransform;
		// The flag is derived from the handler itself, keeping the two fields in step.
		this.itsTransformValid = (itsTransform != null);
	}
	
	/**
	 * A mapping counts as computed when Util.isBlank reports its source column blank.
	 */
	public boolean getIsComputed() {
		return Util.isBlank(itsSourceColumn);
	}
}
