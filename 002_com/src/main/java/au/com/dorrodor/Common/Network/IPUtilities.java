package au.com.dorrodor.Common.Network;

import au.com.dorrodor.Common.Java.Util;

import java.net.UnknownHostException;

/**
 * Utility functions for checking IP addresses
 *
 */
public class IPUtilities {
	/**
	 * Checks if the IP number is in the given mask, which can be a CIDR/SLASH mask or a "*" wildcard
	 * @param theAddress
	 * @param theIPMask
	 * @return boolean
	 * @throws UnknownHostException
	 */
    public static boolean checkIPAddress(String theAddress, String theIPMask)  throws UnknownHostException {
    	boolean inRange = false;
    	
    	if (theIPMask.contains("/")) {
    		CIDRUtils utils = new CIDRUtils(theIPMask);
            inRange = utils.isInRange(theAddress);
    	} else {
    		// Otherwise the mask is a wildcard pattern such as "10.1.*", matched against the
    		// address text.
    		inRange = Util.wildCardMatch(theIPMask, theAddress);
    	}
    	return inRange;
    }
}
