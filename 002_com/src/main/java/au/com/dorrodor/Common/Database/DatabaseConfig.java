/*
 * Holds database connection settings and fills the ones left unset with defaults for the MySQL
 * handler and the MariaDB driver. Both the constructor and readResolve apply the defaults. As a
 * result, objects built with new, and objects restored by a deserializer that bypasses the
 * constructor but calls readResolve, as XStream does, end up with the same defaults.
 */
package au.com.dorrodor.Common.Database;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ObjectStreamException;

/**
 * Database connection settings: the "Database" element of an XML configuration, or the db_*
 * properties read by DbManager.loadConfigFromProperties.
 */
@XStreamAlias("Database")
@SuppressFBWarnings(value="PA_PUBLIC_PRIMITIVE_ATTRIBUTE",justification="Configuration class consumed by trusted code, encapsulation of properties is not really required")
public class DatabaseConfig {
    /**
     * DbHandler subclass for this database, built by DbManager.initDbPool.
     */
    public String Handler;
    public String Driver;
    public String URL;
    public String User;
    public String Password;
    public boolean PasswordEncrypted;
    public Integer PoolSize;
    public String DefaultSchema;
    public String DbConnInitSQL;
    public String DbProps;
    public String DbDateFormat;
    public String DbTimestampFormat;
    public String JavaDateFormat;
    public String JavaTimestampFormat;
    public String InsertMode;
    public String PrimaryKeySQLErrorCode;
    public String[] DbTablespacesToReport;

    public DatabaseConfig() {
        setDefaultValues();
    }

    /**
     * Only fields that are still null are set, so values already read from XML or properties are
     * kept. The timestamp formats are filled after the date formats: a configured JavaDateFormat
     * of "dd/MM/yyyy" with no JavaTimestampFormat makes both "dd/MM/yyyy".
     */
    private void setDefaultValues() {
        if (Handler == null) {
            Handler = MySQLDbHandler.class.getName();
        }
        if (Driver == null) {
            Driver = "org.mariadb.jdbc.Driver";
        }
        if (PoolSize == null) {
            PoolSize = 10;
        }
        if (JavaDateFormat == null) {
            JavaDateFormat = "yyyy/MM/dd HH:mm:ss";
        }
        if (JavaTimestampFormat == null) {
            JavaTimestampFormat = JavaDateFormat;
        }
        if (DbDateFormat == null) {
            DbDateFormat = "%Y/%m/%d %H:%i:%s";
        }
        if (DbTimestampFormat == null) {
            DbTimestampFormat = DbDateFormat;
        }
    }

    /**
     * Fields absent from the deserialized XML are null at this point and receive their defaults
     * here.
     */
    protected Object readResolve() throws ObjectStreamException {
        setDefaultValues();
        return this;
    }
}
