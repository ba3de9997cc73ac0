/*
 * Stand-in for the bandwidth throttler of edtFTPj/PRO (commercial, not on Maven Central): holds
 * the transfer limit the program sets.
 */
package com.enterprisedt.net.ftp;

/**
 * Only holds the limit; unlike edtFTPj/PRO, it slows no transfer.
 */
public class BandwidthThrottler
{
	private int itsBytesPerSecond;

	public BandwidthThrottler(int theBytesPerSecond)
	{
		itsBytesPerSecond = theBytesPerSecond;
	}

	public int getThreshold()
	{
		return itsBytesPerSecond;
	}
}
