/*
 * Implements the object hooks of fsConnectionCloudBase for Azure blob storage with plain HTTP
 * requests. params sets the method and a "/container/blob" resource. request adds the date and
 * version headers and builds the shared key string to sign from the standard header slots, the
 * x-ms headers, the canonical resource and the query parameters. It signs that string with
 * HMAC-SHA256 under the decoded account key and passes the request to the base class's send.
 * Listing repeats with the marker each page returns until the marker comes back empty.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.XML.XmlUtilities;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.DateConverter;

import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Azure blob storage: a directory is "container/prefix". Requests are signed with the storage
 * account's shared key. Settings: prefix_id_account_name, _account_key (base64) and _url (default
 * https://account.blob.core.windows.net).
 */
public class fsConnectionAzure extends fsConnectionCloudBase
{
	/**
	 * Service version sent as x-ms-version on every request.
	 */
	private static final String API_VERSION = "2020-10-02";
	/**
	 * RFC 1123 date pattern, used for x-ms-date and for reading Last-Modified in listings.
	 */
	private static final String HTTP_DATE = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

	private String itsAccount;
	private String itsKey;
	private String itsURL;

	public fsConnectionAzure(String theDataSourceId, FilesystemManager theConfig)
	{
		super(theDataSourceId, theConfig);
		itsAccount = getConfig("account_name", "");
		// Base64 account key, decoded on each request, so a malformed key fails only when a
		// request is signed.
		itsKey = getConfig("account_key", "");
		// The default endpoint comes from the account name. A configured url may carry a path,
		// which request adds to the canonical resource.
		itsURL = getConfig("url", "https://" + itsAccount + ".blob.core.windows.net");
	}

	/**
	 * Signs and sends a request; the string signed is made of the request parts in the order the
	 * shared key scheme sets.
	 */
	private byte[] request(AzureRequestParameters p, byte[] theBody) throws Exception
	{
		SimpleDateFormat fmt = new SimpleDateFormat(HTTP_DATE, Locale.ENGLISH);
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		// A fresh x-ms-date is put into p.headers on each call, replacing any earlier one.
		p.headers.put("x-ms-date", fmt.format(new Date()));
		p.headers.put("x-ms-version", API_VERSION);
		// A null or empty body signs an empty Content-Length slot, as for GET, DELETE and the
		// copy, while a 5-byte body signs "5".
		p.content_length = theBody == null || theBody.length == 0 ? null : String.valueOf(theBody.length);

		StringBuilder sts = new StringBuilder(p.method).append('\n');
		// The eleven standard slots keep this fixed order, each ending in a newline, and null
		// slots contribute empty lines.
		for (String part : new String[] { p.content_encoding, p.content_language, p.content_length, p.md5, p.content_type, p.legacy_date,
				p.if_modified_since, p.if_match, p.if_none_match, p.if_unmodified_since, p.range })
			sts.append(Util.noNull(part)).append('\n');
		// Canonical headers: each p.headers entry as a lower-cased name, a colon and the value.
		for (Map.Entry<String, String> h : p.headers.entrySet())
			sts.append(h.getKey().toLowerCase()).append(':').append(h.getValue()).append('\n');
		// Canonical resource: account "acct", an endpoint without a path and resource "/c/b.txt"
		// give "/acct/c/b.txt".
		sts.append('/').append(itsAccount).append(URI.create(itsURL).getRawPath()).append(encode(p.resource, true));
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> q : p.parameters.entrySet())
		{
			// The string to sign gets each parameter as a lower-cased name with its raw value,
			// while the URL gets the encoded value.
			sts.append('\n').append(q.getKey().toLowerCase()).append(':').append(q.getValue());
			query.append(query.length() == 0 ? "?" : "&").append(q.getKey()).append('=').append(encode(q.getValue(), false));
		}
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(Base64.getDecoder().decode(itsKey), "HmacSHA256"));
		// The signature is the base64 of the HMAC-SHA256 of the UTF-8 string to sign.
		String signature = Base64.getEncoder().encodeToString(mac.doFinal(sts.toString().getBytes(StandardCharsets.UTF_8)));

		// Authorization goes onto a copy after signing. Content-Type is added as a header here but
		// was already signed through its slot.
		Map<String, String> headers = new TreeMap<>(p.headers);
		headers.put("Authorization", "SharedKey " + itsAccount + ":" + signature);
		if (p.content_type != null)
			headers.put("Content-Type", p.content_type);
		// The URL reuses the encoded resource and the query built during signing, so the request
		// matches what was signed.
		return send(p.method, itsURL + encode(p.resource, true) + query, headers, theBody);
	}

	private AzureRequestParameters params(String theMethod, String theContainer, String theBlob)
	{
		AzureRequestParameters p = new AzureRequestParameters();
		p.method = theMethod;
		p.resource = "/" + theContainer + (theBlob == null ? "" : "/" + theBlob);
		return p;
	}

	@Override
	protected List<fsFileInfo> listObjects(String theContainer, String thePrefix) throws Exception
	{
		AzureRequestParameters p = params("GET", theContainer, null);
		// restype=container with comp=list asks for the container's blob listing.
		p.parameters.put("restype", "container");
		p.parameters.put("comp", "list");
		// An empty prefix is left out rather than sent empty, and thePrefix must not be null.
		if (!thePrefix.isEmpty())
			p.parameters.put("prefix", thePrefix);
		XStream x = XmlUtilities.getConverter();
		x.processAnnotations(AzureBlob.class);
		x.processAnnotations(AzureBlobProperties.class);
		x.alias("EnumerationResults", AzureDirectoryWrapper.class);
		x.ignoreUnknownElements();
		// Last-Modified is read with the same HTTP date pattern, English locale and GMT.
		x.registerConverter(new DateConverter(HTTP_DATE, null, new String[0], Locale.ENGLISH, TimeZone.getTimeZone("GMT"), false));
		List<fsFileInfo> result = new ArrayList<>();
		String marker = "";
		do
		{
			// The first page goes without a marker, and later pages carry the previous page's
			// marker.
			if (!marker.isEmpty())
				p.parameters.put("marker", marker);
			AzureDirectoryWrapper listing = (AzureDirectoryWrapper) x.fromXML(new String(request(p, null), StandardCharsets.UTF_8));
			for (AzureBlob b : listing.Blobs)
			{
				// A blob without Properties passes a null size and date to toFile, and a null
				// result from toFile is skipped.
				fsFileInfo f = toFile(thePrefix, b.Name, b.Properties == null ? null : b.Properties.ContentLength, b.Properties == null ? null : b.Properties.LastModified);
				if (f != null)
					result.add(f);
			}
			// A missing or empty NextMarker ends the loop.
			marker = Util.noNull(listing.NextMarker);
		}
		while (!marker.isEmpty());
		return result;
	}

	@Override
	protected void download(String theContainer, String theObject, OutputStream theOut) throws Exception
	{
		// request returns the whole blob as one array before it is written to theOut.
		theOut.write(request(params("GET", theContainer, theObject), null));
	}

	@Override
	protected void upload(String theContainer, String theObject, byte[] theData, String theContentType) throws Exception
	{
		AzureRequestParameters p = params("PUT", theContainer, theObject);
		p.content_type = theContentType;
		// The blob type header is one of the x-ms headers, so it is signed.
		p.headers.put("x-ms-blob-type", "BlockBlob");
		request(p, theData);
	}

	@Override
	protected void delete(String theContainer, String theObject) throws Exception
	{
		request(params("DELETE", theContainer, theObject), null);
	}

	@Override
	protected void copy(String theContainer, String theObject, String theDestContainer, String theDestObject) throws Exception
	{
		AzureRequestParameters p = params("PUT", theDestContainer, theDestObject);
		// Server-side copy: the source is a full URL on the same endpoint, and the empty body
		// leaves Content-Length unsigned.
		p.headers.put("x-ms-copy-source", itsURL + encode("/" + theContainer + "/" + theObject, true));
		request(p, new byte[0]);
	}
}
