/*
 * Role record from the identity store, with its active flag held as an integer.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Java.Util;

public class IdentityRole
	{
	public String Role_Id;
	public int Is_Active;
	
	
	public boolean getIsActive() { return Util.intToBoolean(this.Is_Active); }
	}
