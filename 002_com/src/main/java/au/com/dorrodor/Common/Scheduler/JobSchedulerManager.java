package au.com.dorrodor.Common.Scheduler;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.Map;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to manage the quartz scheduling service
 */
public class JobSchedulerManager {
	private static Logger logger = LoggerFactory.getLogger(JobSchedulerManager.class);
	/** Quartz scheduling service */
	private Scheduler itsJobScheduler;

	private JobSchedulerManager() {
	}

	/**
	 * Singleton initialization holder class
	 */
	private static class SingletonHolder {
		private static JobSchedulerManager instance = new JobSchedulerManager();
	}
	public static JobSchedulerManager getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Returns the quartz scheduler service
	 * @return Scheduler
	 * @throws SchedulerException
	 */
	private synchronized Scheduler getScheduler() throws SchedulerException {
		// Built on first use only; synchronized so two threads cannot create separate schedulers.
		if (itsJobScheduler==null) {
			StdSchedulerFactory factory = new StdSchedulerFactory();
			itsJobScheduler = factory.getScheduler();
		}
		return itsJobScheduler;
	}
	
	/**
	 * Schedule a job on a CRON schedule in the quartz library
	 * @param quartzGroup - The quartz group name
	 * @param theName - The job name
	 * @param cronSchedule - The quartz CRON schedule
	 * @param theJob - The job whose class is run on execution
	 * @param theParams - The parameters to pass to the job (in a map)
	 * @throws ApplicationException
	 */
	public void scheduleJob(String quartzGroup, String theName, String cronSchedule, Job theJob,
			Map<String,String> theParams) throws ApplicationException {
		try {
			Trigger trigger = TriggerBuilder
					.newTrigger()
					.withIdentity(theName, quartzGroup)
					.withSchedule(CronScheduleBuilder.cronSchedule(cronSchedule))
					.build();
			
			// Quartz creates a new instance of this class for each run, so state held in theJob
			// itself is not used.
			JobBuilder builder = JobBuilder.newJob(theJob.getClass());
			JobDataMap map = new JobDataMap();
			
			// Set before the caller's parameters, so a "NAME" key in theParams replaces the job
			// name.
			map.put("NAME", theName);
			
			// A null theParams fails here and is reported as a scheduling error.
			for (Map.Entry<String,String> entry : theParams.entrySet()) {
				map.put(entry.getKey(), entry.getValue());
			}
		    
			JobDetail detail = builder.usingJobData(map)
					.withIdentity(theName,quartzGroup).build();
			// Fails if a job or trigger with the same name and group already exists.
			getScheduler().scheduleJob(detail, trigger);
		} catch (Exception e) {
			Util_Logger.error(logger,"Error scheduling job "+theName+
					" on CRON schedule "+cronSchedule+
					": "+e.getMessage(), e);
		}
	}
	/**
	 * Start the job scheduling service
	 * @throws ApplicationException
	 */
	public synchronized void start() throws ApplicationException {
		try {
			// Does nothing until scheduleJob has created the scheduler, so jobs must be scheduled
			// before start.
			if (itsJobScheduler!=null && !itsJobScheduler.isStarted()) {
				itsJobScheduler.start();
				Util_Logger.info(logger,"Started job scheduling system");
			}
		} catch (Exception e) {
			Util_Logger.error(logger,"Error starting job scheduler: "+e.getMessage(), e);
		}
	}
	/**
	 * Stop the job scheduling service
	 */
	public synchronized void stop() {
		try {
			// The field is kept after shutdown; Quartz does not allow a shut-down scheduler to be
			// restarted.
			if (itsJobScheduler!=null && itsJobScheduler.isStarted()) { 
				itsJobScheduler.shutdown();
			}
		} catch (Exception e) {
			Util_Logger.errorNoRaise(logger, "Error stopping job scheduler: "+e.getMessage(), e);
		}
	}
}
