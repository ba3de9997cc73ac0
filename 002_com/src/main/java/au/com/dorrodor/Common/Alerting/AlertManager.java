package au.com.dorrodor.Common.Alerting;

import au.com.dorrodor.Common.Application.AppConfiguration;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Scheduler.JobSchedulerManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertManager {

	private static Logger logger = LoggerFactory.getLogger(AlertManager.class);

	/**
	 * Load alert configuration from properties
	 * 
	 * @param theProperties
	 * 
	 * @return The loaded instance
	 */
	public static AlertConfig loadConfigFromProperties(Properties theProperties) {
		AlertConfig newConfig = new AlertConfig();

		// Alert configuration
		newConfig.CronJobSchedule = Util.getProperty(theProperties, "alert_test_message_cron_job_schedule", null);
		newConfig.TestMessageText = Util.getProperty(theProperties, "alert_test_message_text", null);

		// Return the loaded configuration object
		return newConfig;
	}

	/**
	 * Kick off logging of a test alert. Uses the alert set up in the AlertConfig attached to the
	 * supplied AppConfiguration
	 * 
	 */
	public static void configureAlert(AppConfiguration theConfig) {
		try {
			AlertConfig alert = theConfig.Alert;
			// Scheduling happens only when an alert section exists and has a cron schedule.
			if (alert != null && !Util.isBlank(alert.CronJobSchedule)) {
				JobSchedulerManager jsm = JobSchedulerManager.getInstance();

				// A blank message is replaced with a generated one and stored back on the shared
				// config object.
				if (Util.isBlank(alert.TestMessageText)) {
					// Build message text - application description and hostname
					alert.TestMessageText = "Alert Test Message: " + theConfig.AppName + " v" + theConfig.AppVersion + " on " + System.getProperty("hostname");
				}

				// Create and schedule the job - schedule using the supplied cron tab schedule
				String jobName = "AlertTestMessage";
				String jobGroup = "AlertTestMessage";
				Map<String,String> jobMap = new HashMap<String,String>();
				// The message travels in the job data under MESSAGE, the key AlertDelivery reads.
				jobMap.put("MESSAGE", alert.TestMessageText);
				jsm.scheduleJob(jobName, jobGroup, alert.CronJobSchedule, new AlertDelivery(), jobMap);

				// Start the scheduler
				jsm.start();
			}
		} catch (Exception e) {
			Util_Logger.errorNoRaise(logger, "Error configuring alert monitor: " + e.getMessage(), e);
		}		
		
	}
	
}
