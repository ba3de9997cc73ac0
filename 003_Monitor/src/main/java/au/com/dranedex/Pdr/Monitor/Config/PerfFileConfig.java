package au.com.dranedex.Pdr.Monitor.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used to store unprocessed configuration updates between writes to the database.
 */
class PerfFileConfig
{
	/**
	 * Performance file configuration, links file IDs to monitor IDs.
	 */
	private Map<Integer,List<pdrMonitorDataInterchangePerfFile> > PerfFiles = new HashMap<Integer,List<pdrMonitorDataInterchangePerfFile> > ();
	
	/**
	 * Last performance file event.
	 */
	private Date itsLastPerfFileEvent;
	
	/**
	 * Gets the last performance file event.
	 * @return The last event or null if no events have been recorded.
	 */
	public Date getLastPerfFileEvent() { return this.itsLastPerfFileEvent; }

	/**
	 * Clearing the event date makes the next loadFromDatabase reload the mappings from the
	 * database instead of writing them.
	 */
	public void resetLastPerfFileEvent()
	{
		this.itsLastPerfFileEvent = null;
	}
	
	/**
	 * Gets a list of performance configuration files.
	 * @param monitorId Monitor ID
	 * @return The files registered against the monitor, or null if none.
	 */
	public List<pdrMonitorDataInterchangePerfFile> getPerfFile(Integer monitorId) 
	{
		if (monitorId==null)
			return null;
		
		return this.PerfFiles.get (monitorId);
	}

	/**
	 * Call to register a new performance file against a data source.
	 * @param monitorId Monitor ID
	 * @param fileId File ID
	 */
	public void addPerfFileEvent(int monitorId,String fileId)
	{
		this.addPerfFileEvent (monitorId,fileId,null);
	}
	
	/**
	 * Call to register a new performance file against a data source.
	 * @param monitorId Monitor ID
	 * @param fileId File ID
	 * @param lastProcessed Last processed date/time. If null then the current date/time is assumed.
	 */
	public synchronized void addPerfFileEvent(int monitorId,String fileId, Date lastProcessed)
	{
		if (fileId==null) return;
		
		pdrMonitorConfigManager manager = pdrMonitorConfigManager.getInstance (); 
		List<pdrMonitorDataInterchangePerfFile> matchedFiles = this.getPerfFile (monitorId);

		if (matchedFiles==null)
		{
			matchedFiles = new ArrayList<pdrMonitorDataInterchangePerfFile> ();
			this.PerfFiles.put (monitorId,matchedFiles);
		}

		// if fileId is already registered then update the last processed Date.
		pdrMonitorDataInterchangePerfFile matchedFile = null;

		for (pdrMonitorDataInterchangePerfFile f : matchedFiles)
		{
			// Entries read from the table are assumed to carry a non-null FileId; a null one would
			// throw here.
			if (f.FileId.equalsIgnoreCase(fileId))
			{
				matchedFile = f;
				break;
			}
		}
		
		if (matchedFile==null)
		{
			matchedFile = new pdrMonitorDataInterchangePerfFile ();
			matchedFile.pdr_monitor_id = monitorId;
			matchedFile.FileId = fileId;
			
			// Attempt to find the matching event SLA from the performance configuration.
			pdrMonitorDataInterchangePerfSLA sla = manager.getPerfConfig (fileId);
			
			if (sla!=null)
				matchedFile.EndToEndSLA = sla.EndToEndSLA;
			
			matchedFiles.add (matchedFile);
		}
		
		matchedFile.LastProcessed = lastProcessed==null?new Date():lastProcessed;

		// Only the first event since the last reset is kept, so the 60 minute write interval is
		// counted from the oldest unsaved event.
		if (this.itsLastPerfFileEvent==null)
			this.itsLastPerfFileEvent = matchedFile.LastProcessed; 
	}
	
	/**
	 * Gets updates to write to the database.
	 * @return List of updated files.
	 */
	public synchronized List<pdrMonitorDataInterchangePerfFile> getDatabaseUpdates()
	{
		List<pdrMonitorDataInterchangePerfFile> matchedFiles = new ArrayList<pdrMonitorDataInterchangePerfFile>();
		
		for (List<pdrMonitorDataInterchangePerfFile> v : this.PerfFiles.values())
			matchedFiles.addAll (v);
		
		return matchedFiles;
	}
	
}
