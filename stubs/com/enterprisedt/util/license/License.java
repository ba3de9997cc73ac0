/*
 * Stand-in for the licence registry of edtFTPj/PRO (commercial, not on Maven Central). It records
 * the licence details the program sets and accepts no key: every PRO client refuses to connect.
 */
package com.enterprisedt.util.license;

import com.enterprisedt.net.ftp.FTPException;

public class License
{
	private static String itsLicensee;

	public static synchronized void setLicenseDetails(String theLicensee, String theKey)
	{
		// The key is dropped unchecked; edtFTPj/PRO validates it.
		itsLicensee = theLicensee;
	}

	/**
	 * @throws FTPException always: this stand-in holds no means to accept a licence key
	 */
	public static synchronized void check() throws FTPException
	{
		throw new FTPException("edtFTPj/PRO licence for [" + itsLicensee + "] is not valid: this build has no licensed edtFTPj/PRO"
				+ " (set ftp_provider=au.com.dorrodor.Common.FTP.FtpConnectionIntApache to use the Apache Commons Net provider)");
	}
}
