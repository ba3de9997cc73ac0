/*
 * Implements the object store calls over the Google Cloud Storage JSON API: prefix listing with a
 * '/' delimiter that follows page tokens, download with alt=media, single-request media upload,
 * delete, copyTo, and a metadata GET for head. Every call goes through request, which adds a
 * bearer token from getToken and builds the query string before the base send. Tokens sit in a
 * static map keyed by data source id, so all connections of one source share one token, with
 * access guarded by synchronising on the map.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.JSON.JsonUtilities;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google cloud storage: a directory is "bucket/prefix". Requests carry an OAuth access token of
 * the instance's service account, read from the metadata server and kept until it expires.
 * Settings: prefix_id_service_account (default), _token_url (the metadata server's token URL of
 * that account) and _url (default https://storage.googleapis.com).
 */
public class fsConnectionGoogle extends fsConnectionCloudBase
{
	/** Access tokens by data source, shared by its connections */
	private static final Map<String, GoogleOauthToken> TOKENS = new HashMap<>();

	/**
	 * Base URL that every resource path is appended to.
	 */
	private String itsURL;
	/**
	 * Endpoint the access token is read from, defaulting to the metadata server URL of the
	 * configured service account.
	 */
	private String itsTokenURL;

	public fsConnectionGoogle(String theDataSourceId, FilesystemManager theConfig)
	{
		super(theDataSourceId, theConfig);
		itsURL = getConfig("url", "https://storage.googleapis.com");
		itsTokenURL = getConfig("token_url", "http://metadata.google.internal/computeMetadata/v1/instance/service-accounts/"
				+ getConfig("service_account", "default") + "/token");
	}

	/** A valid access token, fetched again a minute before the cached one expires */
	private String getToken() throws Exception
	{
		// The token fetch runs while the lock is held, so other connections of every data source
		// wait for it.
		synchronized (TOKENS)
		{
			GoogleOauthToken token = TOKENS.get(getDataSourceId());
			// Refetches when there is no entry, when the last fetch failed and cleared the token,
			// or when the cached expiry has passed.
			if (token == null || token.access_token == null || new Date().after(token.expiryDate))
			{
				// The existing entry is reused, so error_count keeps counting across successive
				// failures.
				token = token == null ? new GoogleOauthToken() : token;
				TOKENS.put(getDataSourceId(), token);
				try
				{
					// Calls send directly rather than request, so no Authorization header is
					// needed and getToken is not entered again.
					GoogleAuthResponse r = JsonUtilities.fromJson(new String(send("GET", itsTokenURL, Map.of("Metadata-Flavor", "Google"), null),
							StandardCharsets.UTF_8), GoogleAuthResponse.class);
					token.access_token = r.access_token;
					token.token_type = r.token_type;
					Calendar expiry = Calendar.getInstance();
					// With expires_in 3600 the expiry lands 3540 seconds from now, so a token that
					// is handed out has at least a minute of its real life left.
					expiry.add(Calendar.SECOND, r.expires_in - 60);
					token.expiryDate = expiry.getTime();
					token.error_count = 0;
				}
				catch (Exception e)
				{
					// Clearing the token forces a new fetch on the next call.
					token.access_token = null;
					token.error_count++;
					throw new Exception("Unable to get Google access token (" + token.error_count + " failures): " + e.getMessage(), e);
				}
			}
			return token.access_token;
		}
	}

	private byte[] request(GoogleRequestParameters p, byte[] theBody) throws Exception
	{
		// The headers of p are overwritten on each call, so a p reused across listing pages gets a
		// fresh token each time.
		p.headers.put("Authorization", "Bearer " + getToken());
		if (p.content_type != null)
			p.headers.put("Content-Type", p.content_type);
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> q : p.parameters.entrySet())
			query.append(query.length() == 0 ? "?" : "&").append(q.getKey()).append('=').append(encode(q.getValue(), false));
		return send(p.method, itsURL + p.resource + query, p.headers, theBody);
	}

	private GoogleRequestParameters params(String theMethod, String theResource)
	{
		GoogleRequestParameters p = new GoogleRequestParameters();
		p.method = theMethod;
		p.resource = theResource;
		return p;
	}

	private String object(String theBucket, String theObject)
	{
		// The object name is encoded with its slashes, so "in/a.csv" becomes the single path
		// segment "in%2Fa.csv".
		return "/storage/v1/b/" + encode(theBucket, false) + "/o/" + encode(theObject, false);
	}

	@Override
	protected List<fsFileInfo> listObjects(String theContainer, String thePrefix) throws Exception
	{
		GoogleRequestParameters p = params("GET", "/storage/v1/b/" + encode(theContainer, false) + "/o");
		p.parameters.put("prefix", thePrefix);
		// The '/' delimiter keeps deeper objects out of items; toFile also drops any name left
		// with a slash.
		p.parameters.put("delimiter", "/");
		List<fsFileInfo> result = new ArrayList<>();
		String token = null;
		do
		{
			// From the second page on, the token of the page before is added or replaced; the loop
			// ends once a response has no nextPageToken.
			if (token != null)
				p.parameters.put("pageToken", token);
			GoogleDirectoryWrapper listing = JsonUtilities.fromJson(new String(request(p, null), StandardCharsets.UTF_8), GoogleDirectoryWrapper.class);
			for (GoogleBlob b : listing.items)
			{
				fsFileInfo f = toFile(thePrefix, b.name, b.size, b.updated);
				if (f != null)
					result.add(f);
			}
			token = listing.nextPageToken;
		} while (token != null);
		return result;
	}

	@Override
	protected void download(String theContainer, String theObject, OutputStream theOut) throws Exception
	{
		GoogleRequestParameters p = params("GET", object(theContainer, theObject));
		p.parameters.put("alt", "media");
		// send buffers the whole object in memory before it is written out.
		theOut.write(request(p, null));
	}

	@Override
	protected void upload(String theContainer, String theObject, byte[] theData, String theContentType) throws Exception
	{
		GoogleRequestParameters p = params("POST", "/upload/storage/v1/b/" + encode(theContainer, false) + "/o");
		p.parameters.put("uploadType", "media");
		// The object name goes in the query rather than the path, so request encodes it there.
		p.parameters.put("name", theObject);
		p.content_type = theContentType;
		p.content_length = String.valueOf(theData.length);
		request(p, theData);
	}

	@Override
	protected void delete(String theContainer, String theObject) throws Exception
	{
		request(params("DELETE", object(theContainer, theObject)), null);
	}

	@Override
	protected void copy(String theContainer, String theObject, String theDestContainer, String theDestObject) throws Exception
	{
		GoogleRequestParameters p = params("POST", object(theContainer, theObject) + "/copyTo/b/" + encode(theDestContainer, false) + "/o/" + encode(theDestObject, false));
		p.content_type = "application/json";
		// copyTo is posted with an empty JSON object as its body.
		request(p, "{}".getBytes(StandardCharsets.UTF_8));
	}

	@Override
	protected boolean head(String theContainer, String theObject, fsFileInfo theFile) throws Exception
	{
		// A missing object makes send throw, so this returns true or throws; exists turns the
		// throw into false.
		GoogleBlob b = JsonUtilities.fromJson(new String(request(params("GET", object(theContainer, theObject)), null), StandardCharsets.UTF_8), GoogleBlob.class);
		theFile.setSize(b.size);
		theFile.setModifiedDate(b.updated, true);
		return true;
	}
}
