/*
 * Implements the object hooks of fsConnectionCloudBase for S3 with plain signed HTTP requests.
 * Each hook builds the method and a path-style resource with params. request then signs that
 * resource with the signer library and passes it to the base class's send. Listing uses the
 * version 2 API and follows continuation tokens until a page is no longer truncated, turning
 * entries into files with toFile. Region, keys and endpoint are read once, in the constructor.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.XML.XmlUtilities;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.DateConverter;

import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import uk.co.lucasweb.aws.v4.signer.HttpRequest;
import uk.co.lucasweb.aws.v4.signer.Signer;
import uk.co.lucasweb.aws.v4.signer.credentials.AwsCredentials;

/**
 * AWS S3: a directory is "bucket/prefix", addressed path-style. Requests are signed (signature
 * version 4) with the access key. Settings: prefix_id_region, _access_key, _secret_key and _url
 * (default https://s3.region.amazonaws.com).
 */
public class fsConnectionAWS extends fsConnectionCloudBase
{
	/**
	 * Signing region. It defaults to us-east-1 and also shapes the default endpoint.
	 */
	private String itsRegion;
	private String itsAccessKey;
	private String itsSecretKey;
	/**
	 * Endpoint that the encoded "/bucket/key" resource and the query are appended to directly.
	 */
	private String itsURL;

	public fsConnectionAWS(String theDataSourceId, FilesystemManager theConfig)
	{
		super(theDataSourceId, theConfig);
		itsRegion = getConfig("region", "us-east-1");
		itsAccessKey = getConfig("access_key", "");
		itsSecretKey = getConfig("secret_key", "");
		itsURL = getConfig("url", "https://s3." + itsRegion + ".amazonaws.com");
	}

	/**
	 * Signs and sends a request; the signed headers are the host, the date, the payload hash and
	 * the x-amz headers of the request.
	 */
	private byte[] request(AWSRequestParameters p, Map<String, String> theAmzHeaders, byte[] theBody) throws Exception
	{
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> q : p.parameters.entrySet())
			query.append(query.length() == 0 ? "?" : "&").append(encode(q.getKey(), false)).append('=').append(encode(q.getValue(), false));
		URL url = new URL(itsURL + encode(p.resource, true) + query);
		// Hex SHA-256 of the body. A null body is hashed as zero bytes, so GET and DELETE sign the
		// hash of an empty payload.
		String payloadHash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(theBody == null ? new byte[0] : theBody));
		// Compact UTC timestamp with an English locale, so digits and letters are not localised.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ENGLISH);
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));

		// A TreeMap copy leaves the caller's map, often an immutable Map.of, untouched and orders
		// headers by name.
		Map<String, String> headers = new TreeMap<>(theAmzHeaders);
		headers.put("x-amz-date", fmt.format(new Date()));
		headers.put("x-amz-content-sha256", payloadHash);
		// Host includes the port only when the URL names one explicitly.
		Signer.Builder signer = Signer.builder().awsCredentials(new AwsCredentials(itsAccessKey, itsSecretKey)).region(itsRegion)
				.header("Host", url.getPort() < 0 ? url.getHost() : url.getHost() + ":" + url.getPort());
		// Every x-amz header, including the date and payload hash, is given to the signer and so
		// becomes part of the signature.
		for (Map.Entry<String, String> h : headers.entrySet())
			signer.header(h.getKey(), h.getValue());
		// Authorization and then Content-Type are added after signing, so neither is among the
		// signed headers.
		headers.put("Authorization", signer.buildS3(new HttpRequest(p.method, new URI(url.toString())), payloadHash).getSignature());
		if (p.content_type != null)
			headers.put("Content-Type", p.content_type);
		return send(p.method, url.toString(), headers, theBody);
	}

	private AWSRequestParameters params(String theMethod, String theBucket, String theKey)
	{
		AWSRequestParameters p = new AWSRequestParameters();
		p.method = theMethod;
		// Example: bucket "b" with key "x/y.csv" gives "/b/x/y.csv", and a null key gives "/b".
		p.resource = "/" + theBucket + (theKey == null ? "" : "/" + theKey);
		return p;
	}

	@Override
	protected List<fsFileInfo> listObjects(String theContainer, String thePrefix) throws Exception
	{
		AWSRequestParameters p = params("GET", theContainer, null);
		// list-type 2 selects the listing that pages with continuation tokens.
		p.parameters.put("list-type", "2");
		p.parameters.put("prefix", thePrefix);
		XStream x = XmlUtilities.getConverter();
		x.processAnnotations(AWSBlob.class);
		x.alias("ListBucketResult", AWSDirectoryWrapper.class);
		x.addImplicitCollection(AWSDirectoryWrapper.class, "Blobs", "Contents", AWSBlob.class);
		x.ignoreUnknownElements();
		// LastModified is read in UTC with milliseconds, with a fallback pattern without them.
		x.registerConverter(new DateConverter("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", new String[] { "yyyy-MM-dd'T'HH:mm:ss'Z'" }, TimeZone.getTimeZone("UTC")));
		List<fsFileInfo> result = new ArrayList<>();
		String token = null;
		do
		{
			// The previous page's token goes into the same parameter map, so each later request is
			// signed with it.
			if (token != null)
				p.parameters.put("continuation-token", token);
			AWSDirectoryWrapper listing = (AWSDirectoryWrapper) x.fromXML(new String(request(p, Map.of(), null), StandardCharsets.UTF_8));
			// A page without Contents elements leaves Blobs null and is treated as empty.
			for (AWSBlob b : listing.Blobs == null ? List.<AWSBlob>of() : listing.Blobs)
			{
				fsFileInfo f = toFile(thePrefix, b.Key, b.Size, b.LastModified);
				if (f != null)
					result.add(f);
			}
			// Paging stops when IsTruncated is false, or when a truncated page gives no token.
			token = listing.IsTruncated ? listing.NextContinuationToken : null;
		} while (token != null);
		return result;
	}

	@Override
	protected void download(String theContainer, String theObject, OutputStream theOut) throws Exception
	{
		// request returns the whole object as one array before it is written to theOut.
		theOut.write(request(params("GET", theContainer, theObject), Map.of(), null));
	}

	@Override
	protected void upload(String theContainer, String theObject, byte[] theData, String theContentType) throws Exception
	{
		AWSRequestParameters p = params("PUT", theContainer, theObject);
		p.content_type = theContentType;
		p.content_length = String.valueOf(theData.length);
		request(p, Map.of(), theData);
	}

	@Override
	protected void delete(String theContainer, String theObject) throws Exception
	{
		request(params("DELETE", theContainer, theObject), Map.of(), null);
	}

	@Override
	protected void copy(String theContainer, String theObject, String theDestContainer, String theDestObject) throws Exception
	{
		// Server-side copy: a PUT to the destination with an empty body, and the encoded source
		// path in x-amz-copy-source, which is signed with the other x-amz headers.
		request(params("PUT", theDestContainer, theDestObject), Map.of("x-amz-copy-source", encode("/" + theContainer + "/" + theObject, true)), new byte[0]);
	}
}
