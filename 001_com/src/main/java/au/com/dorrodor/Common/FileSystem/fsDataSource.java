/*
 * Keeps activity counters and timestamps for one data source and decides when a failover to an
 * alternate source, or a periodic reset, is due. The two update methods record the time of the
 * latest send or receive and add to running totals. The failover checks compare that time against
 * now minus the configured failover seconds. initiateSendFailover and initiateReceiveFailover add
 * a guard on the current failover state. resetIsDue and wasReset work as a pair: the caller
 * performs its reset and then calls wasReset to restart the period.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;

import java.util.Calendar;
import java.util.Date;

public class fsDataSource
{
	private String Name;
	private String Protocol;
	private Date LastSendActivity;
	private Integer SendInactivityTimeoutSecs;
	private Integer SendInactivityFailoverSecs;
	private String SendInactivityDataSource;
	private Date LastReceiveActivity;
	private Integer ReceiveInactivityTimeoutSecs;
	private Integer ReceiveInactivityFailoverSecs;
	private String ReceiveInactivityDataSource;
	/**
	 * The totals and flags are volatile so that other threads read the latest values without
	 * locking; the += updates still need the synchronized methods, because a volatile += is not
	 * atomic.
	 */
	private volatile long TotalFilesSent;
	private volatile long TotalFilesReceived;
	private volatile double TotalKiloBytesSent;
	private volatile double TotalKiloBytesReceived;
	private volatile boolean SendFailOverState;
	private volatile boolean ReceiveFailOverState;
	private int ResetFrequencySecs;
	private Date LastReset;

	public fsDataSource(String theName, String theProtocol)
	{
		Name = theName;
		Protocol = theProtocol;

		SendFailOverState = false;
		ReceiveFailOverState = false;
	}

	public String getName()
	{
		return Name;
	}

	public String getProtocol()
	{
		return Protocol;
	}

	public Integer getSendInactivityTimeoutSecs()
	{
		return SendInactivityTimeoutSecs;
	}

	public void setSendInactivityTimeoutSecs(Integer sendInactivityTimeoutSecs)
	{
		SendInactivityTimeoutSecs = sendInactivityTimeoutSecs;
	}

	public Integer getReceiveInactivityTimeoutSecs()
	{
		return ReceiveInactivityTimeoutSecs;
	}

	public void setReceiveInactivityTimeoutSecs(Integer receiveInactivityTimeoutSecs)
	{
		ReceiveInactivityTimeoutSecs = receiveInactivityTimeoutSecs;
	}

	public Date getLastSendActivity()
	{
		return LastSendActivity;
	}

	/**
	 * Synchronized so that concurrent senders cannot lose an increment to the file or kilobyte
	 * totals.
	 */
	synchronized public void updateSendActivity(int theNoFiles, double theFileSizeKB)
	{
		LastSendActivity = new Date();
		TotalFilesSent += 1;
		TotalKiloBytesSent += theFileSizeKB;
	}

	public Date getLastReceiveActivity()
	{
		return LastReceiveActivity;
	}

	synchronized public void updateReceiveActivity(int theNoFiles, double theFileSizeKB)
	{
		LastReceiveActivity = new Date();
		TotalFilesReceived += 1;
		TotalKiloBytesReceived += theFileSizeKB;
	}

	public long getTotalFilesSent()
	{
		return TotalFilesSent;
	}

	public long getTotalFilesReceived()
	{
		return TotalFilesReceived;
	}

	public double getTotalKiloBytesSent()
	{
		return TotalKiloBytesSent;
	}

	public double getTotalKiloBytesReceived()
	{
		return TotalKiloBytesReceived;
	}

	public Integer getSendInactivityFailoverSecs()
	{
		return SendInactivityFailoverSecs;
	}

	public void setSendInactivityFailoverSecs(Integer sendInactivityFailoverSecs)
	{
		SendInactivityFailoverSecs = sendInactivityFailoverSecs;
	}

	public Integer getReceiveInactivityFailoverSecs()
	{
		return ReceiveInactivityFailoverSecs;
	}

	public void setReceiveInactivityFailoverSecs(Integer receiveInactivityFailoverSecs)
	{
		ReceiveInactivityFailoverSecs = receiveInactivityFailoverSecs;
	}

	public String getSendInactivityDataSource()
	{
		return SendInactivityDataSource;
	}

	public void setSendInactivityDataSource(String sendInactivityDataSource)
	{
		SendInactivityDataSource = sendInactivityDataSource;
	}

	public String getReceiveInactivityDataSource()
	{
		return ReceiveInactivityDataSource;
	}

	public void setReceiveInactivityDataSource(String receiveInactivityDataSource)
	{
		ReceiveInactivityDataSource = receiveInactivityDataSource;
	}

	public boolean getReceiveFailOverState()
	{
		return ReceiveFailOverState;
	}

	public void setReceiveFailOverState(boolean theReceiveFailOverState)
	{
		ReceiveFailOverState = theReceiveFailOverState;
	}

	public boolean getSendFailOverState()
	{
		return SendFailOverState;
	}

	public void setSendFailOverState(boolean theSendFailOverState)
	{
		SendFailOverState = theSendFailOverState;
	}

	public void setResetFrequencySecs(int theResetFrequencySecs)
	{
		ResetFrequencySecs = theResetFrequencySecs;
	}

	public boolean checkSendFailoverTimeout()
	{
		boolean result = false;

		// Both an alternate source name and a failover period must be set, or the answer is false.
		if (!Util.isBlank(SendInactivityDataSource) && SendInactivityFailoverSecs != null)
		{
			Date failoverPeriod = Util.dateOffset(new Date(), -SendInactivityFailoverSecs, Calendar.SECOND);
			// A source that has never sent has a null time here, so it never reports a failover
			// timeout.
			if (LastSendActivity != null)
			{
				// For example, with 300 secs and now 12:10:00 the threshold is 12:05:00, so a last
				// send at 12:04:59 gives true.
				result = LastSendActivity.before(failoverPeriod);
			}
		}

		return result;
	}

	public boolean initiateSendFailover()
	{
		boolean result = false;

		// Once the state is set true, this returns false. The state is not set here, so the caller
		// must call setSendFailOverState(true) to get a single true per transition.
		if (!this.getSendFailOverState())
		{
			result = checkSendFailoverTimeout();
		}

		return result;
	}

	public boolean checkReceiveFailoverTimeout()
	{
		boolean result = false;

		// Same rules as the send check, applied to receive activity.
		if (!Util.isBlank(ReceiveInactivityDataSource) && ReceiveInactivityFailoverSecs != null)
		{
			Date failoverPeriod = Util.dateOffset(new Date(), -ReceiveInactivityFailoverSecs, Calendar.SECOND);
			if (LastReceiveActivity != null)
			{
				result = LastReceiveActivity.before(failoverPeriod);
			}
		}

		return result;
	}

	public boolean initiateReceiveFailover()
	{
		boolean result = false;

		// Same guard as initiateSendFailover, applied to the receive failover state.
		if (!this.getReceiveFailOverState())
		{
			result = checkReceiveFailoverTimeout();
		}

		return result;
	}

	public boolean resetIsDue()
	{
		boolean result;

		// LastReset stays null until the first wasReset call, so the first check is always due.
		if (LastReset == null)
		{
			result = true;
		}
		else if (ResetFrequencySecs <= 0)
		{
			result = true;
		}
		else
		{
			// For example, a LastReset of 10:00:00 with 3600 secs is due only strictly after
			// 11:00:00.
			Date resetPeriod = Util.dateOffset(LastReset, ResetFrequencySecs, Calendar.SECOND);
			result = new Date().after(resetPeriod);
		}

		return result;
	}

	public void wasReset()
	{
		LastReset = new Date();
	}
}
