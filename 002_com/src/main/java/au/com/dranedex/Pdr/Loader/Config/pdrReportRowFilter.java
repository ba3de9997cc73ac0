/*
 * Links a row filter type ID to a description and a Java class, loaded from a database row.
 */
package au.com.dranedex.Pdr.Loader.Config;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.sql.ResultSet;
import java.sql.SQLException;

@XStreamAlias("RowFilter")
public class pdrReportRowFilter {

	@XStreamAlias("ID")
	private volatile String itsType;
	@XStreamAlias("Description")
	private volatile String itsDescription;
	@XStreamAlias("Class")
	private volatile Class itsJavaClass;

	public String getType() {
		return itsType;
	}
	public void setType(String itsType) {
		this.itsType = itsType;
	}

	public String getDescription() {
		return itsDescription;
	}
	public void setDescription(String itsDescription) {
		this.itsDescription = itsDescription;
	}

	public Class getJavaClass() {
		return itsJavaClass;
	}
	public void setJavaClass(Class itsJavaClass) {
		this.itsJavaClass = itsJavaClass;
	}


	/**
	 * Stores the type upper-cased and trimmed; the class name is trimmed and loaded with
	 * Class.forName, which throws ClassNotFoundException if absent from the classpath, and a NULL
	 * type or class column throws NullPointerException.
	 */
	public void loadProperties(ResultSet resultSet) throws SQLException, ClassNotFoundException
	{
		itsType = resultSet.getString("ROW_FILTER_TYPE").toUpperCase().trim();
		itsDescription = resultSet.getString("DESCRIPTION");
		itsJavaClass = Class.forName(resultSet.getString("JAVA_CLASS").trim());
	}
}
