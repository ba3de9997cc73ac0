/*
 * Creates, checks and tears down FTP connections for a commons-pool2 pool, reading their settings
 * from a shared Properties object under a per-pool key prefix. The constructor resolves the
 * connection class once by reflection. makeObject then fills an FtpConfig from the prefixed keys,
 * instantiates that class, gives it a sequential connection id and connects it. validateObject
 * reports the connection's connected state, destroyObject disconnects it, and activateObject and
 * passivateObject only log. The connection-id counter is state shared across makeObject calls.
 */
package au.com.dorrodor.Common.FTP;

import au.com.dorrodor.Common.Cryptography.Crypt;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Properties;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpConnectionPoolFactory implements PooledObjectFactory<FtpConnectionInt>
{
	private static Logger logger = LoggerFactory.getLogger(FtpConnectionPool.class);
	private Class itsFtpProvider;
	private String itsId;
	private String itsConfigId;
	private Properties itsConfiguration;
	private int itsConnectionId;
	private String itsApplicationId;

	/**
	 * Initialize an FTP connection pool factory from the configuration.
	 * 
	 * @param theConfigPrefix Prefix for pool-specific configuration.
	 * @param theId String identifier to uniquely identify the connection pool.
	 * @param theConfiguration Properties holding the pool configuration.
	 * @param theApplicationId Identifier of the calling application.
	 */
		@SuppressFBWarnings(value="EI_EXPOSE_REP2", justification="Private constructor")
	public FtpConnectionPoolFactory( String theConfigPrefix, String theId,
			Properties theConfiguration, String theApplicationId )
	{
		itsId = theId;
		// Every per-pool key starts with this prefix: for prefix "pool" and id "A" it is
		// "pool_A_", so the host is read from "pool_A_host".
		itsConfigId = theConfigPrefix + "_" + itsId + "_";
		itsConnectionId = 1;
		itsConfiguration = theConfiguration;
		itsApplicationId = theApplicationId;

		try
		{
			String aDefaultProvider = Util.getProperty( itsConfiguration, "ftp_provider", "au.com.dorrodor.Common.FTP.FtpConnectionIntEDT" );
			// A pool-specific "<prefix>ftp_provider" wins over the global "ftp_provider" key,
			// which in turn defaults to the FtpConnectionIntEDT class name. If the lookup fails,
			// the error is logged without being raised and the provider stays null.
			itsFtpProvider = Class.forName( Util.getProperty( itsConfiguration, itsConfigId + "ftp_provider", aDefaultProvider ) );
		}
		catch ( Exception e )
		{
			Util_Logger.errorNoRaise( logger,"Error extracting FTP provider: " + e.getMessage() , e );
		}
	}

	/**
	 * Synchronized so that concurrent creations read and increment itsConnectionId one at a time,
	 * giving each connection from this factory a distinct id.
	 */
	public synchronized PooledObject<FtpConnectionInt> makeObject() throws Exception
	{
		FtpConfig aConfig = new FtpConfig();
		aConfig.host = Util.getProperty( itsConfiguration, itsConfigId + "host" );
		String aPort = Util.getProperty( itsConfiguration, itsConfigId + "port", null );
		// When the port key is blank or absent, the port keeps whatever FtpConfig sets by default.
		// A non-numeric value makes makeObject throw NumberFormatException.
		if ( !Util.isBlank( aPort ) ) aConfig.port = Integer.parseInt( aPort );
		aConfig.username = Util.getProperty( itsConfiguration, itsConfigId + "username" );
		aConfig.password = Util.getProperty( itsConfiguration, itsConfigId + "password" );
		// The password is decrypted unless "password_encrypted" is set to a value other than
		// "true" (ignoring case), because the default is "true".
		if ( Util.getProperty( itsConfiguration, itsConfigId + "password_encrypted", "true" ).equalsIgnoreCase( "true" ) )
		{
			aConfig.password = Crypt.getInstance().decrypt( aConfig.password );
		}
		aConfig.accountInfo = Util.getProperty( itsConfiguration, itsConfigId + "account_info", null );
		aConfig.proxyAdress = Util.getProperty( itsConfiguration, itsConfigId + "proxy_address", null );
		aConfig.proxyPort = Util.getProperty( itsConfiguration, itsConfigId + "proxy_port", null );
		aConfig.connectMode = Util.getProperty( itsConfiguration, itsConfigId + "ftp_mode", "passive" );
		// The timeout defaults to 200 seconds. Any other value must parse as an integer.
		aConfig.timeoutSeconds = Integer.parseInt( Util.getProperty ( itsConfiguration, itsConfigId + "ftp_timeout", "200" ) );
		aConfig.extractLastModifiedDate = Util.getProperty( itsConfiguration, itsConfigId + "ftp_extract_last_modified_date", "false" ).equalsIgnoreCase( "true" );
		aConfig.validateServer = Util.getProperty( itsConfiguration, itsConfigId + "ftp_validate_server", "false" ).equalsIgnoreCase( "true" );
		aConfig.knownHostsFile = Util.getProperty( itsConfiguration, itsConfigId + "ftp_known_hosts_file", null );
		aConfig.keyFile = Util.getProperty( itsConfiguration, itsConfigId + "ftp_key_file", null );
		aConfig.serverCertificateFile = Util.getProperty( itsConfiguration, itsConfigId + "ftp_server_certificate_file", null );
		// Implicit FTPS is on unless the key is set to something other than "true".
		aConfig.isImpicitFTPS = Util.getProperty( itsConfiguration, itsConfigId + "ftp_use_implicit_ftps", "true" ).equalsIgnoreCase( "true" );

		if ( itsFtpProvider == null )
		{
			Util_Logger.error( logger, "Error extracting FTP provider, please check properties configuration file" );
		}

		// The provider class must have a no-argument constructor and implement FtpConnectionInt,
		// or this reflective call or the cast throws.
		FtpConnectionInt aFTPObj = ( FtpConnectionInt ) itsFtpProvider.getDeclaredConstructor().newInstance();

		// Ids run "pool_A_1", "pool_A_2", and so on, counting every attempt that reaches this
		// line, including ones whose connect later fails.
		aConfig.connectionId = itsConfigId + itsConnectionId;
		aConfig.applicationId = itsApplicationId;
		itsConnectionId++;

		String aMaxQueuedLimit = Util.getProperty( itsConfiguration, itsConfigId + "max_queued_read_requests", null );
		if ( !Util.isBlank( aMaxQueuedLimit ) ) aConfig.maxQueuedReadRequests = Integer.parseInt( aMaxQueuedLimit );

		// The connection is opened before it is wrapped, so a connect failure propagates out of
		// makeObject and the pool receives no object.
		aFTPObj.connect( aConfig );
		Util_Logger.debug( logger, "Created FTP session [" + aFTPObj.getId() + "]" );
		return new DefaultPooledObject<FtpConnectionInt>(aFTPObj);
	}

	@Override
	public boolean validateObject( PooledObject<FtpConnectionInt> theObject )
	{
		FtpConnectionInt aFTPObj = ( FtpConnectionInt ) theObject.getObject();
		if ( aFTPObj == null )
		{
			return false;
		}

		// A borrowed or idle session counts as valid only while the underlying connection reports
		// itself connected.
		boolean aSuccess = aFTPObj.isConnected();
		Util_Logger.debug( logger, "Validated FTP session [" + aFTPObj.getId() + "], status=" + aSuccess );
		return aSuccess;
	}

	@Override
	public void activateObject( PooledObject<FtpConnectionInt> theObject )
	{
		// Any exception while logging, such as from a null pooled object, is swallowed so that
		// activation never fails.
		try
		{
			FtpConnectionInt aFTPObj = ( FtpConnectionInt ) theObject.getObject();
			Util_Logger.debug( logger, "Activating FTP session [" + aFTPObj.getId() + "]" );
		}
		catch ( Exception e ) {}
	}

		@Override
		public void passivateObject( PooledObject<FtpConnectionInt> theObject ) throws Exception
	{
		FtpConnectionInt aFTPObj = ( FtpConnectionInt ) theObject.getObject();
		if ( aFTPObj != null )
		{
			Util_Logger.debug( logger, "Passivating FTP session [" + aFTPObj.getId() + "]" );
		}
	}

	@Override
	public void destroyObject( PooledObject<FtpConnectionInt> theObject ) throws Exception
	{
		FtpConnectionInt aFTPObj = ( FtpConnectionInt ) theObject.getObject();
		if ( aFTPObj != null )
		{
			Util_Logger.debug( logger, "Destroying FTP session [" + aFTPObj.getId() + "]" );
			// Closing the server session here is what releases a connection evicted or invalidated
			// by the pool.
			aFTPObj.disconnect();
		}
	}
}
