/*
 * Carries a single event notification: a generated id, the source and event ids, parameters, a
 * payload, a channel object, a date, API header maps, business response codes and a completion
 * flag. The three maps are created lazily as case-insensitive TreeMaps, so their getters return
 * null until a first add. After that, key lookups ignore case. Completed is volatile, so a thread
 * polling isCompleted sees another thread's setCompleted.
 */
package au.com.dorrodor.Common.FileSystem;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

@SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Event data is consumed by trusted code")
public class fsEventData
{
	private String NotificationId;
	private String EventSourceId;
	private String EventId;
	private Map<String,String> EventParameters;
	private Object EventData;
	private Object EventSourceChannel;
	/**
	 * Defaults to the moment the object is constructed.
	 */
	private Date EventDate = new Date();
	private Map<String,String> APIHeaderValues;
	private List<Integer> APIBusinessResponseCodes;			// response codes that count as a business response
	private Map<String,String> AckAPIHeaderValues;
	private volatile boolean Completed;

	public fsEventData()
	{
		// A new random UUID string per instance, which setNotificationId can replace.
		NotificationId = String.valueOf(UUID.randomUUID());
		Completed = false;
	}

	public boolean isCompleted()
	{
		return Completed;
	}

	public void setCompleted()
	{
		Completed = true;
	}

	public String getNotificationId()
	{
		return NotificationId;
	}

	public void setNotificationId(String NotificationId)
	{
		this.NotificationId = NotificationId;
	}

	public String getEventSourceId()
	{
		return EventSourceId;
	}

	public void setEventSourceId(String theEventSourceName)
	{
		EventSourceId = theEventSourceName;
	}

	public Object getEventSourceChannel()
	{
		return EventSourceChannel;
	}

	public void setEventSourceChannel(Object EventSourceChannel)
	{
		this.EventSourceChannel = EventSourceChannel;
	}

	public String getEventId()
	{
		return EventId;
	}

	public void setEventId(String EventId)
	{
		this.EventId = EventId;
	}

	public Map<String,String> getEventParameters()
	{
		return EventParameters;
	}

	public void addEventParameter(String theName, String theValue)
	{
		if (EventParameters == null)
		{
			// Because of the case-insensitive order, adding "Content-Type" and then "content-type"
			// replaces the value and keeps the first key's spelling.
			EventParameters = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		}
		EventParameters.put(theName, theValue);
	}

	public Object getEventData()
	{
		return EventData;
	}

	public void setEventData(Object EventData)
	{
		this.EventData = EventData;
	}

	public java.util.Date getEventDate()
	{
		return EventDate;
	}

	public void setEventDate(java.util.Date EventDate)
	{
		this.EventDate = EventDate;
	}

	public Map<String,String> getAPIHeaderValues()
	{
		return APIHeaderValues;
	}

	public void addAPIHeaderValues(String theName, String theValue)
	{
		if (APIHeaderValues == null)
		{
			APIHeaderValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		}
		APIHeaderValues.put(theName, theValue);
	}

	public Map<String,String> getAckAPIHeaderValues()
	{
		return AckAPIHeaderValues;
	}

	public void addAckAPIHeaderValues(String theName, String theValue)
	{
		if (AckAPIHeaderValues == null)
		{
			AckAPIHeaderValues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		}
		AckAPIHeaderValues.put(theName, theValue);
	}

	public boolean isBusinessResponseCode(int theResponseCode)
	{
		// The answer is false when no codes were set; with a list of [200, 202], a code of 202
		// gives true.
		boolean result = false;
		if (APIBusinessResponseCodes != null)
		{
			result = APIBusinessResponseCodes.contains(theResponseCode);
		}
		return result;
	}

	public void setAPIBusinessResponseCodes(List<Integer> theCodes)
	{
		// The caller's list is stored by reference, so later changes to it alter the result of
		// isBusinessResponseCode.
		this.APIBusinessResponseCodes = theCodes;
	}
}
