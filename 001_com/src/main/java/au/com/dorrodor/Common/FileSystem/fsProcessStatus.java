package au.com.dorrodor.Common.FileSystem;

/**
 * Outcome of putting a file to a connection: whether it was processed, and the acknowledgement
 * (response code and ack file) when the target answers with one.
 */
public class fsProcessStatus
{
	/**
	 * Starts false; only setProcessSuccess changes it, and nothing sets it back.
	 */
	private boolean itsProcessSuccess = false;
	/**
	 * Zero until an acknowledgement response is set.
	 */
	private int itsAcknowledgementCode;
	private fsFileInfo itsAcknowledgementFile;

	public fsProcessStatus()
	{
	}

	public void setProcessSuccess()
	{
		itsProcessSuccess = true;
	}

	public boolean getProcessSuccess()
	{
		return itsProcessSuccess;
	}

	public void setAcknowledgementResponse(int theResponseCode, fsFileInfo theAckFile)
	{
		itsAcknowledgementCode = theResponseCode;
		itsAcknowledgementFile = theAckFile;
	}

	public int getAcknowledgementCode()
	{
		return itsAcknowledgementCode;
	}

	/** The ack file written, or null when none was asked for */
	public fsFileInfo getAcknowledgementFile()
	{
		return itsAcknowledgementFile;
	}
}
