package au.com.dorrodor.Common.FileSystem;

import java.util.Map;
import java.util.TreeMap;

/**
 * Transaction details of a file (participants, message ids), set while it is processed. The
 * values are also the filename tokens {ParticipantIdFrom}, {ParticipantIdTo}, {MessageId},
 * {InitiatingMessageId} and {FileId}.
 */
public class fsTransactionMetaData
{
	public static final String PARTICIPANT_ID_FROM = "ParticipantIdFrom";
	public static final String PARTICIPANT_ID_TO = "ParticipantIdTo";
	public static final String MESSAGE_ID = "MessageId";
	public static final String INITIATING_MESSAGE_ID = "InitiatingMessageId";
	public static final String FILE_ID = "FileId";

	/**
	 * Keys ignore case, e.g. get("messageid") finds MessageId; the TreeMap also keeps the values
	 * sorted by name.
	 */
	private Map<String, String> itsMetaData = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public fsTransactionMetaData()
	{
	}

	/** The values set so far, keyed by the names above */
	public Map<String, String> getTransactionMetaData()
	{
		// The live map, not a copy: changes made through it show in the getters.
		return itsMetaData;
	}

	private void set(String theName, String theValue)
	{
		// A null removes the entry, so the map never holds null values.
		if (theValue == null)
			itsMetaData.remove(theName);
		else
			itsMetaData.put(theName, theValue);
	}

	public String getParticipantIdFrom()
	{
		return itsMetaData.get(PARTICIPANT_ID_FROM);
	}

	public void setParticipantIdFrom(String theValue)
	{
		set(PARTICIPANT_ID_FROM, theValue);
	}

	public String getParticipantIdTo()
	{
		return itsMetaData.get(PARTICIPANT_ID_TO);
	}

	public void setParticipantIdTo(String theValue)
	{
		set(PARTICIPANT_ID_TO, theValue);
	}

	public String getMessageId()
	{
		return itsMetaData.get(MESSAGE_ID);
	}

	public void setMessageId(String theValue)
	{
		set(MESSAGE_ID, theValue);
	}

	public String getInitiatingMessageId()
	{
		return itsMetaData.get(INITIATING_MESSAGE_ID);
	}

	public void setInitiatingMessageId(String theValue)
	{
		set(INITIATING_MESSAGE_ID, theValue);
	}

	public String getFileId()
	{
		return itsMetaData.get(FILE_ID);
	}

	public void setFileId(String theValue)
	{
		set(FILE_ID, theValue);
	}
}
