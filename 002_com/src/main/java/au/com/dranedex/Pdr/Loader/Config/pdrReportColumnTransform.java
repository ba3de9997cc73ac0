package au.com.dranedex.Pdr.Loader.Config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A column transform type read from configuration, linking a type ID to the Java class that
 * converts the column.
 */
@XStreamAlias("Transform")
public class pdrReportColumnTransform {
	@XStreamAlias("ID")
	private volatile String itsType;
	@XStreamAlias("Description")
	private volatile String itsDescription;
	/**
	 * XStream writes and reads this as a class name, which is why the XML provider allows Class as
	 * a type.
	 */
	@XStreamAlias("Class")
	private volatile Class itsJavaClass;

	public String getType() {
		return itsType;
	}

	public String getDescription() {
		return itsDescription;
	}

	public Class getJavaClass() {
		return itsJavaClass;
	}

	/**
	 * The type ID is kept as written, because mappings name their transform by exact case; an
	 * unknown class name throws ClassNotFoundException.
	 */
	public void loadProperties(ResultSet resultSet) throws SQLException, ClassNotFoundException
	{
		// trim throws NullPointerException when TRANSFORM_TYPE or JAVA_CLASS is null.
		itsType = resultSet.getString("TRANSFORM_TYPE").trim();
		itsDescription = resultSet.getString("DESCRIPTION");
		// The single-argument Class.forName also initialises the named class.
		itsJavaClass = Class.forName(resultSet.getString("JAVA_CLASS").trim());
	}
}
