/*
 * Stand-in for the proxy settings of an edtFTPj/PRO client (commercial, not on Maven Central):
 * the members the program calls.
 */
package com.enterprisedt.util.proxy;

public class ProxySettings
{
	private String itsProxyAddress;
	private int itsProxyPort;
	private ProxyType itsProxyType;

	public void setProxyAddress(String theAddress)
	{
		itsProxyAddress = theAddress;
	}

	public String getProxyAddress()
	{
		return itsProxyAddress;
	}

	public void setProxyPort(int thePort)
	{
		itsProxyPort = thePort;
	}

	public int getProxyPort()
	{
		return itsProxyPort;
	}

	public void setProxyType(ProxyType theType)
	{
		itsProxyType = theType;
	}

	public ProxyType getProxyType()
	{
		return itsProxyType;
	}
}
