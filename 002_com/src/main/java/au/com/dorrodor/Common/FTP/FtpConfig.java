package au.com.dorrodor.Common.FTP;

/**
 * The configuration for a FTP connection
 */
public class FtpConfig
{
	/**
	 * The FTP host
	 */
	public String host;
	
	/**
	 * The FTP port (null for default)
	 */
	public Integer port;
	
	/**
	 * The FTP username
	 */
	public String username;
	
	/**
	 * The FTP password
	 */
	public String password;

	/**
	 * The FTP account info
	 */
	public String accountInfo;

	/**
	 * The FTP proxy adress
	 */
	public String proxyAdress;

	/**
	 * The FTP proxy port
	 */
	public String proxyPort;

	/**
	 * The FTP timeout
	 */
	public int timeoutSeconds;

	/**
	 * The FTP connect mode (active/passive)
	 */
	public String connectMode;

	/**
	 * The connection id
	 */
	public String connectionId;

	/**
	 * The application id
	 */
	public String applicationId;

	/**
	 * True to extract last modified date of each file during a directory listing
	 */
	public boolean extractLastModifiedDate;

	/**
	 * True to validate the server, false to skip
	 */
	public boolean validateServer;

	/**
	 * The known hosts file
	 */
	public String knownHostsFile;

	/**
	 * The file containing the private key to be used for authentication
	 */
	public String keyFile;

	/**
	 * The file containing the server's X.509 certificate, used to authenticate the server
	 */
	public String serverCertificateFile;
	
	/**
	 * Whether to use implicit FTPS
	 */
	public boolean isImpicitFTPS;

	/**
	 * The maximum queued read requests
	 */
	public Integer maxQueuedReadRequests;
}
