/*
 * Callback for one key type, given a key's new value and the key file's modification time.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Application.ApplicationException;

import java.util.Date;

public interface KeyListenerInt
	{

	KeyTypeEnum getKeyType();

	void updatedKey(String theNewKey, Date keyFileLastModifiedDate) throws ApplicationException;
	}
