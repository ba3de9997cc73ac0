/*
 * Maps file operations onto HTTP calls against a base URL. A folder is a path under that URL. A
 * listing comes back as a JSON array, and files are downloaded and deleted by appending their name
 * to the folder URL. Uploads are POSTed to the folder URL. Every operation builds a new WebClient
 * from the stored timeouts, proxy, SSL choice and auth provider. send carries the body-less GET,
 * DELETE and HEAD requests and turns any answer other than 200 into an exception, which exists
 * relies on to report false.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthInt;
import au.com.dorrodor.Common.Web.WebHttpResponse;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Data source behind a REST API: a folder is the URL base/folder.
 * <ul>
 * <li>listing: GET base/folder answers a JSON array of file names or of objects with name, size
 * and modified;</li>
 * <li>download: GET base/folder/name; upload: POST of the file to base/folder, the response
 * acknowledges it (200, or a code the file's event data counts as a business response);</li>
 * <li>delete: DELETE base/folder/name.</li>
 * </ul>
 * The file's API header values go with each request.
 */
public class fsConnectionAPI extends fsConnectionBase
{
	private static Logger logger = LoggerFactory.getLogger(fsConnectionAPI.class);

	/**
	 * Root of every URL; getURL joins folders onto it.
	 */
	private String itsBaseURL;
	private Proxy itsProxy;
	/**
	 * Timeouts in seconds, handed to each WebClient that getWebClient builds.
	 */
	private int itsTimeoutConnectionSecs;
	private int itsTimeoutTransferSecs;
	private boolean itsUseDefaultSSLContext;
	/**
	 * Set after construction through setAuthProvider. send (for methods other than GET) and
	 * getFile call it directly to rewrite the URL and add authentication, so it must be set before
	 * those calls.
	 */
	private WebClientAuthInt itsAuthProvider;

	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Class is consumed by trusted code")
	public fsConnectionAPI(String theDataSourceId, String theBaseURL, Proxy theProxy, int theTimeoutConnectionSecs, int theTimeoutTransferSecs, boolean useDefaultSSLContext)
	{
		super(theDataSourceId);
		itsBaseURL = theBaseURL;
		itsProxy = theProxy;
		itsTimeoutConnectionSecs = theTimeoutConnectionSecs;
		itsTimeoutTransferSecs = theTimeoutTransferSecs;
		itsUseDefaultSSLContext = useDefaultSSLContext;
	}

	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Method is consumed by trusted code")
	public void setAuthProvider(WebClientAuthInt theAuthProvider)
	{
		itsAuthProvider = theAuthProvider;
	}

	/** A client with this data source's timeouts, proxy, SSL context and authentication */
	protected WebClient getWebClient()
	{
		return new WebClient().setTimeoutConnectionSecs(itsTimeoutConnectionSecs).setTimeoutTransferSecs(itsTimeoutTransferSecs)
				.setProxy(itsProxy).setUseDefaultSSLContext(itsUseDefaultSSLContext).setAuthProvider(itsAuthProvider);
	}

	/** The URL of a folder: base URL and folder joined by one '/' */
	protected String getURL(String theFolder)
	{
		// A null base becomes empty. A blank folder returns the base unchanged, with its trailing
		// slashes kept.
		String base = Util.noNull(itsBaseURL);
		if (Util.isBlank(theFolder))
			return base;
		// Example: base "h/api//" and folder "/in" give "h/api/in". All trailing slashes of the
		// base and one leading slash of the folder are dropped.
		while (base.endsWith("/"))
			base = base.substring(0, base.length() - 1);
		return base + "/" + (theFolder.startsWith("/") ? theFolder.substring(1) : theFolder);
	}

	/** Sends a request without a body and checks for HTTP 200 */
	private WebHttpResponse send(String theMethod, String theURL, Map<String, String> theHeaders) throws Exception
	{
		WebClient client = getWebClient();
		WebHttpResponse response;
		// GET goes through doGet. Other methods open the connection directly so the verb can be
		// chosen, and the auth provider rewrites the URL and authenticates the connection before
		// the response is read.
		if (theMethod.equals("GET"))
		{
			response = client.doGet(theURL, theHeaders);
		}
		else
		{
			HttpURLConnection huc = client.getHttpURLConnection(theMethod, itsAuthProvider.updateURL(theURL), theHeaders);
			itsAuthProvider.addAuthentication(huc, null);
			response = client.readResponse(huc);
			huc.disconnect();
		}
		// Any code other than 200 fails, including other 2xx codes such as 204. When a response
		// came back, the message carries its code and body.
		if (response == null || response.ReturnCode != 200)
			throw new Exception(theMethod + " " + theURL + " failed" + (response == null ? "" : ", response code = " + response.ReturnCode + ": " + Util.noNull(response.Body)));
		return response;
	}

	@Override
	public void makeDir(String theDirectory) throws Exception
	{
		throw unsupported("directory create");
	}

	@Override
	public Map<String, fsFileInfo> listFiles(String sourceDirectory, fsConnectionFileFilterInt theFileFilter, String eventConsumerId) throws Exception
	{
		Map<String, fsFileInfo> result = new HashMap<>();
		// The body must parse as a JSON array, otherwise getAsJsonArray throws and the whole
		// listing fails. Its elements may be plain strings or objects.
		JsonArray entries = JsonParser.parseString(send("GET", getURL(sourceDirectory), null).Body).getAsJsonArray();
		for (JsonElement e : entries)
		{
			fsFileInfo f = new fsFileInfo();
			f.setDirectory(sourceDirectory);
			f.setFileType(fsFileTypeEnum.FILE);
			if (e.isJsonObject())
			{
				JsonObject o = e.getAsJsonObject();
				// An object entry must carry name. size and modified are optional.
				f.setFilename(o.get("name").getAsString());
				if (o.has("size"))
					f.setSize(o.get("size").getAsLong());
				if (o.has("modified"))
					f.setModifiedDate(JsonUtilities.fromJson(o.get("modified").toString(), Date.class), true);
			}
			else
			{
				f.setFilename(e.getAsString());
			}
			// Entries without a server date get the listing time, flagged false, so later date
			// checks still have a value.
			if (f.getModifiedDate() == null)
				f.setModifiedDate(new Date(), false);
			// Entries with the same name overwrite each other in the map, so only the last one is
			// kept.
			if (theFileFilter == null || theFileFilter.accept(f))
				result.put(f.getFilename(), f);
		}
		return result;
	}

	@Override
	public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath) throws Exception
	{
		// The file name is appended to the folder URL without encoding.
		String url = getURL(sourceFile.getDirectory()) + "/" + sourceFile.getFilename();
		HttpURLConnection huc = getWebClient().getHttpURLConnection("GET", itsAuthProvider.updateURL(url), sourceFile.getAPIHeaderValues());
		itsAuthProvider.addAuthentication(huc, null);
		// Only 200 is accepted. On failure the local file is never created, because localFile runs
		// after this check.
		if (huc.getResponseCode() != 200)
			throw new Exception("GET " + url + " failed, response code = " + huc.getResponseCode());
		// localFile throws when the name, e.g. "../x", would resolve outside theLocalPath.
		File local = localFile(sourceFile, theLocalPath);
		// the body's bytes as they come, not read as lines
		try (InputStream in = huc.getInputStream())
		{
			// REPLACE_EXISTING overwrites an earlier local copy with the same name.
			Files.copy(in, local.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return new fsFileInfo(local);
	}

	@Override
	public fsProcessStatus putFile(fsFileInfo sourceFile, String destDirectory, boolean deleteSource, String ackDirectory) throws Exception
	{
		fsProcessStatus status = new fsProcessStatus();
		// The whole local file is read into memory and decoded as UTF-8, because doPost is given a
		// String.
		String data = new String(Files.readAllBytes(new File(sourceFile.getPath()).toPath()), StandardCharsets.UTF_8);
		// The media type follows the extension, e.g. "a.JSON" gives APPLICATION_JSON, and unknown
		// extensions give TEXT_PLAIN.
		WebHttpResponse response = getWebClient().doPost(getURL(destDirectory), sourceFile.getAPIHeaderValues(), getMediaType(sourceFile.getFilename()), data);
		// Success is 200 or any code that sourceFile.isBusinessResponseCode accepts. Such a code
		// still leads to an ack file and deletion of the source.
		if (response == null || (response.ReturnCode != 200 && !sourceFile.isBusinessResponseCode(response.ReturnCode)))
			throw new Exception("Server rejected post of [" + sourceFile.getFilename() + "]" + (response == null ? "" : ", response code = " + response.ReturnCode + ": " + Util.noNull(response.Body)));
		Util_Logger.debug(logger, "Sent [" + sourceFile.getFilename() + "] to " + getURL(destDirectory) + ", response code " + response.ReturnCode);
		// Records the response code and the ack file, which holds the response body and is null
		// when no ack directory is given.
		status.setAcknowledgementResponse(response.ReturnCode, writeAckFile(sourceFile, response.Body, ackDirectory));
		// The local source is deleted only after the post was accepted and the ack was written.
		if (deleteSource)
			FileUtilities.deleteFile(sourceFile);
		status.setProcessSuccess();
		return status;
	}

	@Override
	public void writeData(String destDirectory, String theFilename, byte[] theData, Date theModifiedDateTime, fsFileLockInt theLock) throws Exception
	{
		// Unlike putFile, no API headers are sent and only 200 is accepted.
		WebHttpResponse response = getWebClient().doPost(getURL(destDirectory), null, getMediaType(theFilename), new String(theData, StandardCharsets.UTF_8));
		if (response == null || response.ReturnCode != 200)
			throw new Exception("Server rejected post of [" + theFilename + "]" + (response == null ? "" : ", response code = " + response.ReturnCode));
	}

	@Override
	public void deleteFile(String sourceDirectory, String theFilename) throws Exception
	{
		// Goes through send, so an answer other than 200 throws.
		send("DELETE", getURL(sourceDirectory) + "/" + theFilename, null);
	}

	@Override
	public void renameFile(String sourceDirectory, String theOldFilename, String destDirectory, String theNewFilename) throws Exception
	{
		throw unsupported("file rename");
	}

	@Override
	public boolean exists(String sourceDirectory, String theFilename) throws Exception
	{
		try
		{
			// A blank file name probes the folder URL itself. Any exception, whether a network
			// error or a code other than 200, becomes false.
			send("HEAD", getURL(sourceDirectory) + (Util.isBlank(theFilename) ? "" : "/" + theFilename), null);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
