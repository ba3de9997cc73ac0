package au.com.dorrodor.Common.FTP;

import com.enterprisedt.net.ftp.BandwidthThrottler;
import com.enterprisedt.net.ftp.pro.ProFTPClient;

/**
 * Class to allow setting the bandwidth throttler on the extended client
 */
class FTPClientExtension
	extends ProFTPClient
{
	/**
	 * Set the bandwidth limit
	 * 
	 * @param bytesPerSecond	Max bandwidth
	 */
	public void setBandwidthThrottle(int bytesPerSecond)
	{
		// Assigns the throttler field inherited from the library client; a new throttler replaces
		// any earlier limit rather than adding to it.
		throttler = new BandwidthThrottler(bytesPerSecond);
	}
	
	/**
	 * Reset the bandwidth throttle
	 */
	public void resetBandwidthThrottle()
	{
		// A null throttler leaves transfers unthrottled.
		throttler = null;
	}
}
