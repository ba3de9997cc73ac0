package au.com.dranedex.Pdr.Batcher.API;

import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebPOST;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidatorTypeFormURLEncoded;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerInt;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerManager;

import java.util.Map;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handlers for control of batcher objects.
 */
@WebPath("/api/app/control")
public class WebAPIBatcherControl
{
	private final static Logger logger = LoggerFactory
			.getLogger(WebAPIBatcherControl.class);

	/**
	 * 
	 * Executing action for a given Thread
	 * 
	 * @param params
	 *            - ther request parameters
	 * @return - The result of the execution
	 * 
	 * @throws Exception
	 *             - When error occurs
	 */
	@WebPOST(Action = AuthorisationActionEnum.WRITE)
	@WebContent(WebContent.MediaType.TEXT_XML)
	public String executeJob(
			@WebParam(source = "_body", mandatory = true, validator = WebParamValidatorTypeFormURLEncoded.class) final Map<String, String> params)
			throws Exception
	{
		String theReturn = null; // return value
		if (params != null)
		{
			String theAction = params.get("action");
			if (Util.isBlank(theAction))
				throw new Exception("Missing action parameter");
			// we'll default (non blank) actions to unknown
			if (theAction.equalsIgnoreCase("execute"))
			{
				// get the thread config
				int theThreadId = Integer.parseInt(params.get("thread_id"));
				Util_Logger.debug(logger,
						"Detected API execution request for thread "
								+ theThreadId);
				// whack it on a single thread and send back OK status
				pdrBatcherHandlerManager tm = pdrBatcherHandlerManager
						.getInstance();
				// An unknown thread ID returns a message rather than an error; a non-API thread,
				// below, throws.
				if (tm.handlerExists(theThreadId))
				{
					// get the handler, ensure it's for API usage
					final pdrBatcherHandlerInt theBatcherThread = tm.getHandler(theThreadId);
					// Only handlers whose scheduling mode is API, ignoring case, may be started
					// through this endpoint.
					if (theBatcherThread.getSchedulingMode().equalsIgnoreCase(
							"API"))
					{
						// ensure we claim the lock exclusively
						final LockManager lm = LockManager.getInstance();
						final String theLockName = "THREAD_" + theThreadId;
						// addTask returning false means another run for this thread still holds
						// the lock, so at most one execution cycle per thread ID runs at a time,
						// whether scheduled or API-triggered.
						boolean gotLock = lm.addTask(theLockName);

						if (gotLock)
						{
							// The cycle runs on a new background executor, so the HTTP reply only
							// confirms the request was queued, not that the cycle succeeded.
							Executors.newSingleThreadExecutor().execute(
									new Runnable()
									{
										@Override
										public void run()
										{
											// Fallback wait in milliseconds (60000 = one minute),
											// used only if reading the handler's own fail interval
											// throws.
											int waitInterval = 60000; // default
											try
											{
												Util_Logger
														.info(logger,
																"Commencing API execution request for thread "
																		+ theThreadId);
												// record this now in case
												// executeCycle fails
												waitInterval = theBatcherThread
														.getFailWaitInterval();
												theBatcherThread
														.executeCycle();
												Util_Logger
														.info(logger,
																"Completed API execution request for thread "
																		+ theThreadId);
											}
											catch (Exception theException)
											{
												Util_Logger
														.warning(
																logger,
																"Detected error executing thread ID ["
																		+ theThreadId
																		+ "] via API: "
																		+ theException
																				.getMessage(),
																theException);
												// wait for a bit before
												// releasing the lock
												try
												{
													// Holding the lock during the sleep keeps any new
													// request for this thread rejected until the fail
													// wait interval has passed.
													Thread.sleep(waitInterval);
												}
												catch (Exception theSubException)
												{
												}
											}
											finally
											{
												// The lock is always released here, including after
												// a failed sleep, so the thread can run again later.
												if (gotLock)
													lm.deleteTask(theLockName);
											}
										}
									});
							theReturn = "Successfully requested batcher thread "
									+ theThreadId + " execution cycle";
						}
						else
						{
							// we couldn't get the lock, so abort
							theReturn = "Skipping scheduled execution of batcher thread "
									+ theThreadId
									+ " as previous job is still in progress";
							Util_Logger.info(logger, theReturn);
						}

					}
					else
					{
						// only threads scheduled in API mode may be executed here
						throw new Exception(
								"Cannot execute thread "
										+ theThreadId
										+ " via API control, schedule mode is "
										+ theBatcherThread
												.getSchedulingMode());
					}
				}
				else
				{
					theReturn = "Invalid thread ID [" + theThreadId
							+ "] specified in API execution request";
				}
			}
			else
				throw new Exception("Unknown action parameter");
		}
		else
			throw new Exception("Missing post data");
		// Null is never returned: every path either sets a message or throws.
		return theReturn;
	}
}
