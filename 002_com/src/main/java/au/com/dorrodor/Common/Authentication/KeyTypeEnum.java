/*
 * Kinds of key held in the key file, whose property names spell these constants.
 */
package au.com.dorrodor.Common.Authentication;

public enum KeyTypeEnum
	{
	HASH,
	HMAC;
	}
