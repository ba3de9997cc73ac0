/*
 * Stand-in for the proxy types of edtFTPj/PRO (commercial, not on Maven Central): the members the
 * program calls.
 */
package com.enterprisedt.util.proxy;

public enum ProxyType
{
	HTTP
}
