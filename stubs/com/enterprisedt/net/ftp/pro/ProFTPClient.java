/*
 * Stand-in for the edtFTPj/PRO client (commercial, not on Maven Central), built on the free
 * edtFTPj FTPClient with the members the program calls. Its licence check stays in force: connect()
 * asks the licence registry first, which accepts no key, so every connection is refused.
 */
package com.enterprisedt.net.ftp.pro;

import com.enterprisedt.net.ftp.BandwidthThrottler;
import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.util.license.License;
import com.enterprisedt.util.proxy.ProxySettings;

import java.io.IOException;

public class ProFTPClient extends FTPClient
{
	/** The transfer limit, null for none */
	protected BandwidthThrottler throttler;

	/**
	 * Kept but never applied; edtFTPj/PRO connects through these settings.
	 */
	private ProxySettings itsProxySettings = new ProxySettings();

	public ProFTPClient()
	{
		super();
	}

	public ProxySettings getProxySettings()
	{
		return itsProxySettings;
	}

	@Override
	public void connect() throws IOException, FTPException
	{
		License.check();
		super.connect();
	}

	public void keepAlive() throws IOException, FTPException
	{
		noOperation();
	}

	public boolean existsFile(String theRemoteFile) throws IOException
	{
		try
		{
			size(theRemoteFile);
			return true;
		}
		catch (FTPException e)
		{
			return false;
		}
	}

	public String quote(String theCommand) throws IOException, FTPException
	{
		return quote(theCommand, null);
	}
}
