/*
 * Implements file operations by posting configured GraphQL documents to one endpoint with
 * directory, name and content as variables. query checks the HTTP code and the errors field and
 * returns the first field of data, which each operation reads in its own shape. Content travels as
 * text: get writes the returned string as UTF-8, and writeData sends the bytes decoded as UTF-8.
 * putFile reads the local file and hands it to writeData, and exists is answered by a full
 * listing.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebHttpResponse;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Data source behind a GraphQL API at the data source URL. Each operation posts the configured
 * query with the variables directory, name and (to send a file) content:
 * prefix_id_list_query answers a list of file names or of objects with name, size and modified;
 * _get_query a string or an object with content; _put_query and _delete_query anything but errors.
 */
public class fsConnectionGraphQL extends fsConnectionAPI
{
	/**
	 * Query texts keyed by setting suffix, such as "list_query"; any value can be null.
	 */
	private Map<String, String> itsQueries;

	public fsConnectionGraphQL(String theDataSourceId, String theBaseURL, Proxy theProxy, int theTimeoutConnectionSecs, int theTimeoutTransferSecs,
			boolean useDefaultSSLContext, Map<String, String> theQueries)
	{
		super(theDataSourceId, theBaseURL, theProxy, theTimeoutConnectionSecs, theTimeoutTransferSecs, useDefaultSSLContext);
		itsQueries = theQueries;
	}

	/**
	 * Posts a query and returns the value of the first field of its data.
	 */
	private JsonElement query(String theQuery, String theDirectory, String theName, String theContent) throws Exception
	{
		String query = itsQueries.get(theQuery);
		// A blank query fails naming the full setting key, e.g. "store1_get_query".
		if (Util.isBlank(query))
			throw new Exception("Missing configuration [" + getDataSourceId() + "_" + theQuery + "]");
		JsonObject variables = new JsonObject();
		variables.addProperty("directory", theDirectory);
		variables.addProperty("name", theName);
		// Gson sends a null name or content as JSON null, so list and delete send no content.
		variables.addProperty("content", theContent);
		JsonObject request = new JsonObject();
		request.addProperty("query", query);
		request.add("variables", variables);
		WebHttpResponse response = getWebClient().doPost(getURL(null), null, WebContent.MediaType.APPLICATION_JSON, request.toString());
		// Only 200 is accepted; any other code, or no response, fails with the body in the
		// message.
		if (response == null || response.ReturnCode != 200)
			throw new Exception("GraphQL " + theQuery + " failed" + (response == null ? "" : ", response code = " + response.ReturnCode + ": " + Util.noNull(response.Body)));
		JsonObject result = JsonParser.parseString(response.Body).getAsJsonObject();
		// A GraphQL error fails the call even when data is present as well.
		if (result.has("errors"))
			throw new Exception("GraphQL " + theQuery + " failed: " + result.get("errors"));
		JsonObject data = result.getAsJsonObject("data");
		// Returns the first field of data, so {"data":{"files":["a.csv"]}} yields the array
		// ["a.csv"]; missing or empty data yields null.
		return data == null || data.size() == 0 ? null : data.entrySet().iterator().next().getValue();
	}

	@Override
	public Map<String, fsFileInfo> listFiles(String sourceDirectory, fsConnectionFileFilterInt theFileFilter, String eventConsumerId) throws Exception
	{
		Map<String, fsFileInfo> result = new HashMap<>();
		JsonElement files = query("list_query", sourceDirectory, null, null);
		// A null or non-array answer counts as an empty directory.
		if (files == null || !files.isJsonArray())
			return result;
		for (JsonElement e : files.getAsJsonArray())
		{
			fsFileInfo f = new fsFileInfo();
			f.setDirectory(sourceDirectory);
			f.setFileType(fsFileTypeEnum.FILE);
			// Defaults to the current time flagged as unknown; a "modified" field replaces it with
			// a known date.
			f.setModifiedDate(new Date(), false);
			if (e.isJsonObject())
			{
				JsonObject o = e.getAsJsonObject();
				f.setFilename(o.get("name").getAsString());
				if (o.has("size") && !o.get("size").isJsonNull())
					f.setSize(o.get("size").getAsLong());
				if (o.has("modified") && !o.get("modified").isJsonNull())
					f.setModifiedDate(JsonUtilities.fromJson(o.get("modified").toString(), Date.class), true);
			}
			else
			{
				// A plain string entry is the file name, as in ["a.csv","b.csv"].
				f.setFilename(e.getAsString());
			}
			if (theFileFilter == null || theFileFilter.accept(f))
				result.put(f.getFilename(), f);
		}
		return result;
	}

	@Override
	public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath) throws Exception
	{
		JsonElement content = query("get_query", sourceFile.getDirectory(), sourceFile.getFilename(), null);
		// Accepts either a bare string or an object such as {"content":"x"}, from which only
		// content is read.
		if (content != null && content.isJsonObject())
			content = content.getAsJsonObject().get("content");
		if (content == null || content.isJsonNull())
			throw new Exception("GraphQL API returned no content for [" + sourceFile.getFilename() + "]");
		File local = localFile(sourceFile, theLocalPath);
		// The text is written as UTF-8, replacing any file of that name.
		Files.write(local.toPath(), content.getAsString().getBytes(StandardCharsets.UTF_8));
		return new fsFileInfo(local);
	}

	@Override
	public fsProcessStatus putFile(fsFileInfo sourceFile, String destDirectory, boolean deleteSource, String ackDirectory) throws Exception
	{
		fsProcessStatus status = new fsProcessStatus();
		// ackDirectory goes unused, and the modified date and lock passed on are null; the source
		// is deleted only after writeData returns.
		writeData(destDirectory, sourceFile.getFilename(), Files.readAllBytes(new File(sourceFile.getPath()).toPath()), null, null);
		if (deleteSource)
			FileUtilities.deleteFile(sourceFile);
		status.setProcessSuccess();
		return status;
	}

	@Override
	public void writeData(String destDirectory, String theFilename, byte[] theData, Date theModifiedDateTime, fsFileLockInt theLock) throws Exception
	{
		// The bytes are decoded as UTF-8 and sent as the content variable.
		query("put_query", destDirectory, theFilename, new String(theData, StandardCharsets.UTF_8));
	}

	@Override
	public void deleteFile(String sourceDirectory, String theFilename) throws Exception
	{
		query("delete_query", sourceDirectory, theFilename, null);
	}

	@Override
	public boolean exists(String sourceDirectory, String theFilename) throws Exception
	{
		// A blank name checks the directory and answers true without a request; otherwise the
		// whole directory is listed unfiltered.
		return Util.isBlank(theFilename) || listFiles(sourceDirectory, null, null).containsKey(theFilename);
	}
}
