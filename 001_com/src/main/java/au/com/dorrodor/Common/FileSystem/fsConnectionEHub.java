package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Files.FileNameTokenResolver;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebHttpResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AEMO EHub API connection, retrieving pending messages to the local filesystem for later processing and acknowledging them afterwards.
 * <p>
 * Flow is:
 * - create EHub connection
 * - call listFiles to return a list of all pending messages (from the queue report, or from new filesystem events)
 * - loop
 * -- call getFile(file) to download the message to the local box
 * -- call deleteFile(file) to acknowledge the message on the EHub
 * -- repeat the above until all messages are processed
 * Return EHub connection
 * <p>
 * The queue report is read from getURL(folderName) + "/retrieveMessageMetadata", messages are downloaded from getURL(folderName) + "/retrieveMessage"
 * and acknowledged via getURL(folderName) + "/acknowledgeMessage/{docId}".
 */
public class fsConnectionEHub extends fsConnectionAPI
{
	private static Logger logger = LoggerFactory.getLogger(fsConnectionEHub.class);

	/**
	 * Constructor
	 *
	 * @param theDataSourceId The ID of the data source used to configure this connection
	 * @param theBaseURL All web requests will use this URL as the base
	 * @param theProxy The proxy to use, null if no proxy to use
	 * @param theTimeoutConnectionSecs The connection timeout
	 * @param theTimeoutTransferSecs The transfer timeout
	 * @param useDefaultSSLContext true => Use default SSL context, false => Non-default SSL context
	 */
	public fsConnectionEHub(String theDataSourceId, String theBaseURL, Proxy theProxy, int theTimeoutConnectionSecs, int theTimeoutTransferSecs, boolean useDefaultSSLContext)
	{
		super(theDataSourceId, theBaseURL, theProxy, theTimeoutConnectionSecs, theTimeoutTransferSecs, useDefaultSSLContext);
	}

	@Override
	public boolean supportsFileTimestamps()
	{
		return true;
	}

	/**
	 * Builds a listing entry from a filesystem event, which is then downloaded exactly like a
	 * queue-report entry. The unique id must be set before the filename mask is resolved, so that
	 * mask tokens can refer to it.
	 */
	private fsFileInfo eventToFile(fsEventData e, String sourceDirectory, fsConnectionFileFilterInt theFileFilter, String theOutputFilenameMask) throws Exception
	{
		fsFileInfo retVal = new fsFileInfo();
		retVal.setDirectory(sourceDirectory);
		retVal.setEventData(e);
		if (theFileFilter != null) retVal.addAPIHeaderValues(theFileFilter.getAPIHeaderValues());
		retVal.setUniqueId(e.getEventId());
		retVal.setFilename(FileNameTokenResolver.process(theOutputFilenameMask, retVal));
		return retVal;
	}

	/**
	 * List the files available for download.
	 * @param eventConsumerId  If not blank, then the directory list is created from list of unconsumed events for this consumer ID
	 */
	@Override
	public Map<String, fsFileInfo> listFiles(String sourceDirectory, fsConnectionFileFilterInt theFileFilter, String eventConsumerId) throws Exception
	{
		// Every failure below is logged and swallowed rather than rethrown. A caller therefore
		// gets an empty or partial map and cannot tell an error apart from an empty queue.
		Map<String, fsFileInfo> retVal = new HashMap<String, fsFileInfo>();
		try
		{
			String outputFilenameMask = null;
			if (theFileFilter != null) outputFilenameMask = theFileFilter.getOutputFilenameMask();
			// A mask is required because every entry is keyed by its resolved filename. Without
			// one, no entry could be named or stored.
			if (Util.isBlank(outputFilenameMask)) throw new Exception("Missing specification for destination output file mask");
			//
			if (!Util.isBlank(eventConsumerId))
			{
				// The directory list must be updated from the feed of filesystem events rather than from the source data source
				FilesystemManager fsMgr = FilesystemManager.getInstance();
				// In event mode the web service is never called, and events already marked
				// completed are skipped.
				List<fsEventData> events = fsMgr.getNewFileEvents(eventConsumerId);
				Util_Logger.debug(logger, "Detected " + events.size() + " events");
				for (fsEventData e : events)
				{
					if (!e.isCompleted())
					{
						// Add to the directory listing, this is a new outstanding file event
						fsFileInfo f = eventToFile(e, sourceDirectory, theFileFilter, outputFilenameMask);
						// Entries are keyed by resolved filename. Two events that resolve to the
						// same name collapse to one entry, and the later event wins.
						retVal.put(f.getFilename(), f);
					}
				}
			} else {
				// The directory list should be retrieved from the original data source
				WebClient cl = getWebClient();
				String url = getURL(sourceDirectory) + "/retrieveMessageMetadata";
				Util_Logger.debug(logger, "Getting from URL: " + url);
				Map<String, String> hdrs = new HashMap<>();
				// theFileFilter is dereferenced here without a null check. The mask check above
				// has already thrown if the filter was null, so this line is only reached with a
				// filter.
				if (theFileFilter.getDirListAPIHeaderValues() != null)
				{
					List<String> hdrstrings = Util.getList(theFileFilter.getDirListAPIHeaderValues(), ',');
					for (String hdrstring : hdrstrings)
					{
						if (!Util.isBlank(hdrstring))
						{
							// Each item must be exactly "name:value", for example
							// "Accept:application/xml". A value that contains a further ':' splits
							// into three columns and is rejected.
							String[] keypair = Util.getColumns(hdrstring, ':');
							if (keypair != null)
							{
								if (keypair.length == 2) hdrs.put(keypair[0], keypair[1]);
								else throw new Exception("Invalid API header value [" + hdrstring + "]");
							}
						}
					}
				}
				for (Map.Entry<String, String> entry: hdrs.entrySet()) Util_Logger.debug(logger, "HTTP header [" + entry.getKey() + "] = [" + entry.getValue() + "]");
				WebHttpResponse resp = cl.doGet(url, hdrs);
				if (resp.ReturnCode == 200) // 200 = HTTP OK
				{
					// The response body is expected to be a JSON object wrapping a queueReport
					// that holds a messageDetails array.
					QueueDetails qd = JsonUtilities.fromJson(resp.Body, QueueDetails.class);
					if (qd != null)
					{
						if ((qd.queueReport != null) && (qd.queueReport.messageDetails != null))
						{
							for (MessageDetail m : qd.queueReport.messageDetails)
							{
								// messageContextId becomes the unique id that the filename mask
								// can use. Entries without it are skipped, not treated as errors.
								if (!Util.isBlank(m.messageContextId))
								{
									fsFileInfo f = new fsFileInfo();
									//
									// Set all meta attributes into the file object for later concatenation with filenames
									//
									if (m.messageMetaData != null)
									{
										for (MessageMetaData mmd : m.messageMetaData)
											f.addEventParameter(mmd.name, mmd.value);
									}
									//
									// Set any client-provided HTTP headers into the object as well, only when listing files in this way (not event-based)
									//
									for (Map.Entry<String, String> entry: hdrs.entrySet())
										f.addEventParameter(entry.getKey(), entry.getValue());
									//
									// Also set the major attributes from the QueueMessage objects
									// but skip the messageMetaData list.
									//
									List<Field> fields = Arrays.asList(MessageDetail.class.getDeclaredFields());
									// Parameters are added in a fixed order: metadata, then list
									// headers, then businessFunction and the non-collection
									// MessageDetail fields. A later value with the same name may
									// replace an earlier one, depending on addEventParameter.
									f.addEventParameter("businessFunction", qd.queueReport.businessFunction);
									for (Field fld: fields)
									{
										// Skip all collection types (the messageMetaData list)
										if (!Collection.class.isAssignableFrom(fld.getType()))
										{
											// Reflection copies every declared field, including
											// docId. deleteFile later resolves "{docId}" from
											// these parameters.
											if (fld.get(m) != null) f.addEventParameter(fld.getName(), fld.get(m).toString());
										}
									}

									// In order to pass other header information onto the next stage of download (get file), we need to simulate the pre-defined
									// fields in the event as found in the above code. So the files here are faked up as file event data. This prevents the need for
									// a lot of conditional code required to query the API headers for each download attempt.
									f.setUniqueId(m.messageContextId);  // unique identifier of the event
									// The unique id and the event parameters must already be set,
									// since the mask is resolved from them.
									f.setFilename(FileNameTokenResolver.process(outputFilenameMask, f));  // file name in the temp directory
									f.setDirectory(sourceDirectory); // the source data source
									f.setModifiedDate(new Date(), true);  // no explicit info of modified date provided, just set to now
									f.setFileType(fsFileTypeEnum.FILE);
									// As in event mode, duplicate resolved filenames overwrite one
									// another in the map.
									retVal.put(f.getFilename(), f);
								} else {
									Util_Logger.warning(logger, "Detected invalid message in queue report with missing messageContextId, skipping entry");
								}
							}
						}
					} else {
						throw new Exception("Unable to parse JSON reponse");
					}
				} else {
					throw new Exception("Unable to extract pending messages, return code = " + resp.ReturnCode + ", message: " + Util.noNull(resp.Body));
				}
				Util_Logger.debug(logger, "Detected " + retVal.size() + " files");
			}
		} catch(Exception e) {
			Util_Logger.error(logger, "Error listing directory " + sourceDirectory + " from AEMO EHub: " + e.getMessage(), e);
		}
		return retVal;
	}

	/**
	 * These are inner classes used as JSON binding targets. The public field names must match the
	 * JSON keys exactly, and the MessageDetail field names also become parameter names for
	 * filename tokens.
	 */
	class QueueDetails
	{
		public QueueReport queueReport;
	}

	class QueueReport
	{
		public String transactionId;
		public String businessFunction;
		public Date date;
		public int resultCount;
		public List<MessageDetail> messageDetails = new ArrayList<>();
	}

	class MessageDetail
	{
		public String docId;
		public String eventId;
		public String messageContextId;
		public String messageType;
		public String messageConfidentiality;
		public Date messageDate2;
		public List<MessageMetaData> messageMetaData = new ArrayList<>();
	}

	class MessageMetaData
	{
		public String name;
		public String value;
	}

	/**
	 * Download the single message from the EHub to the local machine and store the output in the local folder. The file extension is taken from
	 * the response content type (xml, json or csv). <p>It is the reponsibility of the caller to acknowledge successfully retrieved files.
	 *
	 * @param sourceFile A single message to fetch
	 * @param theLocalPath The folder into which the file will be copied
	 * @return A pointer to the downloaded file, or null on error
	 */
	@Override
	public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath) throws Exception
	{
		fsFileInfo retVal = null;
		File writeTo = null;
		try
		{
			WebClient cl = getWebClient();
			String url = getURL(sourceFile.getDirectory()) + "/retrieveMessage";
			Util_Logger.debug(logger, "Getting from URL: " + url);
			if (sourceFile.getAPIHeaderValues() != null) for (Map.Entry<String, String> entry: sourceFile.getAPIHeaderValues().entrySet())
			{
				Util_Logger.debug(logger, "HTTP header [" + entry.getKey() + "] = [" + entry.getValue() + "]");
			}
			// The message is selected only by the headers carried on sourceFile. The URL is the
			// same for every message.
			WebHttpResponse resp = cl.doGet(url, sourceFile.getAPIHeaderValues());
			//
			if (resp.ReturnCode == 200)  // 200 = HTTP OK
			{
				String outputFilename = null;
				// The content type must match one of the three types exactly, ignoring case. A
				// value with parameters such as "application/json; charset=UTF-8" is rejected.
				if (resp.ContentType.equalsIgnoreCase("application/xml"))
					outputFilename = sourceFile.getFilename() + ".xml";
				else if (resp.ContentType.equalsIgnoreCase("application/json"))
					outputFilename = sourceFile.getFilename() + ".json";
				else if (resp.ContentType.equalsIgnoreCase("application/csv"))
					outputFilename = sourceFile.getFilename() + ".csv";
				else
				{
					throw new Exception("Unsupported content type [" + resp.ContentType + "]");
				}
				writeTo = new File(theLocalPath + "/" + outputFilename);
				try (FileOutputStream fout = new FileOutputStream(writeTo))
				{
					// The bytes are written in the platform default charset, so non-ASCII content
					// depends on the JVM encoding.
					fout.write(resp.Body.getBytes());
					fout.flush();
				}
				if ((sourceFile.getModifiedDate() != null) && (!writeTo.setLastModified(sourceFile.getModifiedDate().getTime())))
					Util_Logger.warning(logger, "Unable to set modified time on file [" + writeTo.getName() + "]");
				retVal = new fsFileInfo(writeTo);
			} else {
				throw new Exception("response code is " + resp.ReturnCode + ", message [" + Util.noNull(resp.Body) + "]");
			}
		} catch(Exception e)
		{
			try
			{
				// A partially written file is removed so that a failed download leaves nothing
				// behind for later processing.
				if (writeTo != null) FileUtilities.deleteFile(writeTo);
			} catch(Exception ee) { /* Ignore errors deleting file */ }
			Util_Logger.error(logger, "Error getting file " + sourceFile.getFilename() + " from EHub: " + e.getMessage(), e);
		}
		return retVal;
	}

	/**
	 * Acknowledges the specified message on the EHub, using its {docId} token.
	 * @param sourceFile A single message to acknowledge.
	 */
	@Override
	public void deleteFile(fsFileInfo sourceFile) throws Exception
	{
		try
		{
			WebClient cl = getWebClient();
			// docId comes from the event parameter set during listing. If it is missing, the
			// acknowledge URL ends with whatever the resolver yields.
			String docId = FileNameTokenResolver.process("{docId}", sourceFile);
			// Acknowledgement uses GET. Errors are logged, not thrown, so callers cannot detect a
			// failed acknowledge.
			WebHttpResponse resp = cl.doGet(getURL(sourceFile.getDirectory()) + "/acknowledgeMessage/" + docId, sourceFile.getAPIHeaderValues());
			if (resp.ReturnCode == 200)  // 200 = HTTP OK
			{
				Util_Logger.info(logger, "Successfully acknowledged message [" + docId + "]");
			} else {
				throw new Exception("response code is " + resp.ReturnCode + ", message [" + Util.noNull(resp.Body) + "]");
			}
		} catch(Exception e) { Util_Logger.error(logger, "Error acknowledging file " + sourceFile.getFilename() + " from EHub: " + e.getMessage(), e); }
	}
}
