/*
 * A Quartz job that logs an alert message at error level each time it fires, taking the text from
 * the MESSAGE entry of its job data map.
 */
package au.com.dorrodor.Common.Alerting;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlertDelivery implements Job {

	private static Logger logger = LoggerFactory.getLogger(AlertDelivery.class);

	@Override
	public void execute(JobExecutionContext theContext) throws JobExecutionException {
		JobDataMap data = theContext.getJobDetail().getJobDataMap();
		// The stored message and a fallback text are both passed to Util.isBlank, and its result
		// becomes the logged message.
		String message = Util.isBlank(data.getString("MESSAGE"), "Alert Test Message");
		// Log the alert message at error level without raising an exception
		Util_Logger.errorNoRaise(logger, message);
	}
	
}
