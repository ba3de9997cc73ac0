package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Files.FileMaskSpecification;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Purges old files from directories of data sources. Settings: filesystem_purge_configurations
 * lists the purges, each read as filesystem_purge_[name]_directory, _data_source (blank for the
 * internal data source), _retention_mins, _max_files, _max_size_mb (0 = no such limit),
 * _frequency_mins (60), _mask_inc, _mask_exc and _mask_mode (EXCLUSIVE).
 */
public class FilePurgeThread implements Runnable
{
	/**
	 * Purges are built once, in the constructor; later changes to the properties have no effect.
	 */
	private static Logger logger = LoggerFactory.getLogger(FilePurgeThread.class);

	/** How often the purges are checked */
	private static final long CHECK_INTERVAL_MS = 60000;

	private List<fsPurgeThreadRec> itsPurges = new ArrayList<>();

	public FilePurgeThread(Properties theConfiguration) throws Exception
	{
		String purges = Util.getProperty(theConfiguration, "filesystem_purge_configurations", null);
		if (Util.isBlank(purges))
			return;
		// Blank entries, as in "a,,b", are skipped. Each id reads its settings under the prefix
		// "filesystem_purge_[id]_".
		for (String id : Util.getList(purges, ','))
		{
			if (Util.isBlank(id))
				continue;
			String key = "filesystem_purge_" + id + "_";
			FileMaskSpecification mask = new FileMaskSpecification();
			mask.setIncludeFileMask(Util.getProperty(theConfiguration, key + "mask_inc", null));
			mask.setExcludeFileMask(Util.getProperty(theConfiguration, key + "mask_exc", null));
			mask.setFileMaskMode(Util.getProperty(theConfiguration, key + "mask_mode", FileMaskSpecification.FILE_MASK_MODE_EXCLUSIVE));
			// A non-numeric retention, limit or frequency value fails construction with a
			// NumberFormatException.
			itsPurges.add(new fsPurgeThreadRec(id, Util.getProperty(theConfiguration, key + "data_source", null),
					Util.getProperty(theConfiguration, key + "directory"),
					Integer.parseInt(Util.getProperty(theConfiguration, key + "retention_mins", "0")),
					Integer.parseInt(Util.getProperty(theConfiguration, key + "max_files", "0")),
					Integer.parseInt(Util.getProperty(theConfiguration, key + "max_size_mb", "0")),
					Integer.parseInt(Util.getProperty(theConfiguration, key + "frequency_mins", "60")), mask));
			Util_Logger.info(logger, "Configured filesystem purge [" + id + "] with file mask " + mask);
		}
	}

	/** Whether any purge is configured, so that the thread is worth starting */
	public boolean getHasConfiguration()
	{
		return !itsPurges.isEmpty();
	}

	/** Run the purges that are due */
	public void runChecks()
	{
		for (fsPurgeThreadRec purge : itsPurges)
		{
			// A failing purge is logged and the remaining purges still run in this pass.
			try
			{
				purge.runCheck();
			}
			catch (Exception e)
			{
				Util_Logger.errorNoRaise(logger, "Error running filesystem purge [" + purge.getId() + "]: " + e.getMessage(), e);
			}
		}
	}

	@Override
	public void run()
	{
		while (!Thread.currentThread().isInterrupted())
		{
			// The checks run once at start, before the first sleep.
			runChecks();
			try
			{
				Thread.sleep(CHECK_INTERVAL_MS);
			}
			catch (InterruptedException e)
			{
				// Sleep clears the interrupt flag when it throws. Setting it again ends the loop
				// at its next test; without this the thread would never stop.
				Thread.currentThread().interrupt();
			}
		}
	}
}
