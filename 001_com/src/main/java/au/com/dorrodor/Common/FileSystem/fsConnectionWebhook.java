/*
 * Posts local files as HTTP request bodies to one fixed base URL, acting as a send-only
 * destination behind the common filesystem connection contract. Delete, rename, makeDir,
 * listFiles, resolveFilenameSpec, getFile and writeData all throw, so putFile is the only transfer
 * path. putFile reads the file, picks a media type from its name, builds a fresh WebClient from
 * the stored timeouts, proxy and auth provider, posts it, writes an acknowledgement from the
 * reply, and can then delete the source. setAuthProvider must be called before putFile for the
 * provider to reach the client.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthInt;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebHttpResponse;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class fsConnectionWebhook extends fsConnectionBase
{
	private static Logger logger = LoggerFactory.getLogger(fsConnectionWebhook.class);
	private String itsDataSourceId;
	private String itsBaseURL;
	private Proxy itsProxy;
	private String itsCurrentDir;
	private int itsTransferBufferSize;
	private int itsTimeoutConnectionSecs;
	private int itsTimeoutTransferSecs;
	private WebClientAuthInt itsAuthProvider;

	/**
	 * No connection is opened here; each putFile builds its own client, which is why disconnect
	 * has nothing to release.
	 */
	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Class is consumed by trusted code")
	public fsConnectionWebhook(String theDataSourceId, String theBaseURL, Proxy theProxy, int theTimeoutConnectionSecs, int theTimeoutTransferSecs)
	{
		super(theDataSourceId);
		itsDataSourceId = theDataSourceId;
		itsBaseURL = theBaseURL;
		itsProxy = theProxy;
		itsTransferBufferSize = 1024;
		itsTimeoutConnectionSecs = theTimeoutConnectionSecs;
		itsTimeoutTransferSecs = theTimeoutTransferSecs;
	}

	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
	public void setAuthProvider(WebClientAuthInt theAuthProvider)
	{
		itsAuthProvider = theAuthProvider;
	}

	@Override
	public String getDataSourceId()
	{
		return itsDataSourceId;
	}

	@Override
	public boolean supportsFileTimestamps()
	{
		return false;
	}

	@Override
	public boolean supportsFileMasks()
	{
		return true;
	}

	@Override
	public void disconnect()
	{
		// no persistent connection is held
	}

	@Override
	public void deleteFile(String sourceDirectory, String theFilename) throws Exception
	{
		throw new Exception("Webhook connection does not support a file delete operation");
	}

	@Override
	public void renameFile(String sourceDirectory, String theOldFilename, String destDirectory, String theNewFilename) throws Exception
	{
		throw new Exception("Webhook connection does not support a file rename operation");
	}

	@Override
	public void makeDir(String theDirectory) throws Exception
	{
		throw new Exception("Webhook connection does not support a directory create operation");
	}

	@Override
	public void changeDir(String theDirectory) throws Exception
	{
		// The value is plain concatenation, so base "B" and directory "in" give "B/in" with no
		// slash trimming.
		itsCurrentDir = itsBaseURL + "/" + theDirectory;
	}

	@Override
	public Map<String, fsFileInfo> listFiles(String sourceDirectory, fsConnectionFileFilterInt theFileFilter, String eventConsumerId) throws Exception
	{
		throw new Exception("Webhook connection does not support a listFiles operation");
	}

	@Override
	public fsFileInfo resolveFilenameSpec(String theFilename) throws Exception
	{
		throw new Exception("Webhook connection does not support a resolveFilenameSpec operation");
	}

	@Override
	public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath) throws Exception
	{
		throw new Exception("Webhook connection does not support a get file operation");
	}

	@Override
	public fsProcessStatus putFile(fsFileInfo sourceFile, String destDirectory, boolean deleteSource, String ackDirectory) throws Exception
	{
		// The status starts unsuccessful and is marked a success only at the end of the try, so a
		// caller must inspect it; exceptions inside are logged, not rethrown.
		fsProcessStatus status = new fsProcessStatus();
		try
		{
			// The whole file is read into memory, with the directory and filename joined as one
			// path.
			byte[] bs = Files.readAllBytes(Paths.get(sourceFile.getDirectory(), sourceFile.getFilename()));

			String filename = sourceFile.getFilename();
			WebContent.MediaType mediaType = getMediaType(filename);

			WebClient client = new WebClient().setTimeoutConnectionSecs(itsTimeoutConnectionSecs).setTimeoutTransferSecs(itsTimeoutTransferSecs).setProxy(itsProxy);
			client.setAuthProvider(itsAuthProvider);
			// The request headers come from the file info, and the body is the file bytes turned
			// into a String.
			WebHttpResponse response = client.doPost(itsBaseURL, sourceFile.getAPIHeaderValues(), mediaType, new String(bs));

			// Only exactly 200 passes, so a 201 or 204 reply also throws and leaves the status
			// unsuccessful.
			if (response.ReturnCode != 200)
			{
				throw new Exception("Server rejected post, response code = " + response.ReturnCode + ": " + response.Body);
			}

			Util_Logger.debug(logger, "Successfully sent data from source ["+filename+"] to webhook " + itsBaseURL);

			// The ack is written before the source is deleted, so if writing the ack throws, the
			// source file is kept.
			fsFileInfo info = writeAckFile(sourceFile, response.Body, ackDirectory);
			status.setAcknowledgementResponse(response.ReturnCode, info);

			if(deleteSource)
			{
				FileUtilities.deleteFile(sourceFile);
			}

			status.setProcessSuccess();
		}
		catch(Exception e)
		{
			Util_Logger.error(logger, "Error posting webhook: " + e.getMessage(), e);
		}
		return status;
	}

	@Override
	public void writeData(String destDirectory, String theFilename, byte[] theData, Date theModifiedDateTime, fsFileLockInt theLock) throws Exception
	{
		throw new Exception("Webhook connection does not support a writeData operation");
	}

	@Override
	public boolean exists(String sourceDirectory, String theFilename)
	{
		// The answer is true for any directory and name without any lookup.
		return true;
	}

	@Override
	public boolean exists(fsFileInfo sourceFile) throws Exception
	{
		// This delegates to the other overload, so the result is true for any non-null sourceFile.
		return exists(sourceFile.getDirectory(), sourceFile.getFilename());
	}

	@Override
	public boolean logOperations()
	{
		return true;
	}

	@Override
	public fsFileLockInt lockFile(fsFileInfo theFile)
	{
		// A new fsFileLockNone is returned on each call, whatever file is passed.
		return new fsFileLockNone();
	}

	@Override
	public void setBandwidthThrottle(int bytesPerSecond)
	{
		// throttling is not supported for webhook connections
	}

	@Override
	public void setTransferBufferSize(int transferBufferSize)
	{
		itsTransferBufferSize = transferBufferSize;
	}
}
