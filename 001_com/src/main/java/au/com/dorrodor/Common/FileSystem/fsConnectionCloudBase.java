/*
 * Maps file-system operations onto an object store, where a directory string splits into a
 * container and a key prefix and a file is the object named prefix plus file name. Subclasses
 * supply the store's list, download, upload, delete and copy calls, and every public operation
 * here turns into one of them through split. The constructor builds one WebClient with timeouts
 * and an optional HTTP proxy from this data source's settings, and subclasses send their HTTP
 * requests through send. Rename is a copy followed by a delete, and both existence checks report
 * false on any exception.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Object storage data source (Azure, AWS, Google): a directory is "container/prefix", a file an
 * object named prefix/file name. Folders are only name prefixes, so making one does nothing.
 * Settings: prefix_id_url, _proxy_host, _proxy_port, _timeout_connection (10), _timeout_transfer
 * (120), plus those of the storage.
 */
public abstract class fsConnectionCloudBase extends fsConnectionBase
{
	/**
	 * HTTP client behind send, configured once in the constructor and reused by every request of
	 * this connection.
	 */
	private WebClient itsClient;
	protected FilesystemManager itsConfig;

	protected fsConnectionCloudBase(String theDataSourceId, FilesystemManager theConfig)
	{
		super(theDataSourceId);
		// Must be assigned before the getConfig calls below, because getConfig reads itsConfig.
		itsConfig = theConfig;
		// Both timeouts go through Integer.parseInt, so a non-numeric setting makes construction
		// throw NumberFormatException.
		itsClient = new WebClient().setTimeoutConnectionSecs(Integer.parseInt(getConfig("timeout_connection", "10")))
				.setTimeoutTransferSecs(Integer.parseInt(getConfig("timeout_transfer", "120")));
		String proxyHost = getConfig("proxy_host", "");
		String proxyPort = getConfig("proxy_port", "");
		// The proxy is set only when both host and port are given; a host without a port is
		// ignored.
		if (!Util.isBlank(proxyHost) && !Util.isBlank(proxyPort))
			itsClient.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort))));
	}

	/** A setting of this data source */
	protected String getConfig(String theLabel, String theDefault)
	{
		// Keys are the data source id, an underscore and the label, so id "store1" with label
		// "timeout_transfer" reads "store1_timeout_transfer".
		return itsConfig.getConfig(getDataSourceId() + "_" + theLabel, theDefault);
	}

	/** The objects directly under a prefix (ending in '/' or empty), named by what follows it */
	protected abstract List<fsFileInfo> listObjects(String theContainer, String thePrefix) throws Exception;

	/**
	 * Writes the whole object to theOut; the caller opens and closes the stream.
	 */
	protected abstract void download(String theContainer, String theObject, OutputStream theOut) throws Exception;

	/**
	 * The object name is the full key, prefix included, and theContentType is sent as the object's
	 * media type.
	 */
	protected abstract void upload(String theContainer, String theObject, byte[] theData, String theContentType) throws Exception;

	protected abstract void delete(String theContainer, String theObject) throws Exception;

	/**
	 * Copies within or across containers; renameFile relies on it before deleting the source.
	 */
	protected abstract void copy(String theContainer, String theObject, String theDestContainer, String theDestObject) throws Exception;

	/** Whether the object exists; sets its size and modified date when it does */
	protected boolean head(String theContainer, String theObject, fsFileInfo theFile) throws Exception
	{
		// Splits the key at its last slash, so "in/a.csv" lists prefix "in/" and looks for
		// "a.csv"; with no slash pos is -1, the prefix is "" and substring(0) compares the whole
		// key.
		int pos = theObject.lastIndexOf('/');
		for (fsFileInfo f : listObjects(theContainer, pos < 0 ? "" : theObject.substring(0, pos + 1)))
		{
			if (f.getFilename().equals(theObject.substring(pos + 1)))
			{
				theFile.setSize(f.getSize());
				theFile.setModifiedDate(f.getModifiedDate(), true);
				return true;
			}
		}
		// Costs a full listing of the parent prefix, which grows with the number of objects there;
		// a subclass can override this with a direct lookup.
		return false;
	}

	/**
	 * Sends a request with the given headers and body, returning the response body.
	 * @throws Exception when the response code is not 2xx
	 */
	protected byte[] send(String theMethod, String theURL, Map<String, String> theHeaders, byte[] theBody) throws Exception
	{
		HttpURLConnection huc = itsClient.getHttpURLConnection(theMethod, new URL(theURL), theHeaders);
		try
		{
			// A null body sends no request body at all, which GET and DELETE calls rely on.
			if (theBody != null)
			{
				huc.setDoOutput(true);
				try (OutputStream out = huc.getOutputStream())
				{
					out.write(theBody);
				}
			}
			int code = huc.getResponseCode();
			// For codes of 300 and above the error stream is read so its text can go into the
			// exception; either stream can be null, hence the check below.
			InputStream in = code < 300 ? huc.getInputStream() : huc.getErrorStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			if (in != null)
			{
				try (InputStream body = in)
				{
					body.transferTo(bytes);
				}
			}
			// Only 2xx succeeds; a 1xx or an unfollowed 3xx also fails here.
			if (code < 200 || code >= 300)
				throw new Exception(theMethod + " " + theURL.replaceAll("\\?.*", "") + " failed, response code = " + code + ": " + bytes.toString(StandardCharsets.UTF_8));
			return bytes.toByteArray();
		}
		finally
		{
			// Runs in finally, so the connection is released even when writing or reading throws.
			huc.disconnect();
		}
	}

	/** URL encoding of a path or query value: spaces as %20, '/' kept when asked */
	protected static String encode(String theValue, boolean keepSlash)
	{
		// URLEncoder produces form encoding; the replacements give percent-encoding, so "a b*~"
		// first becomes "a+b*%7E" and then "a%20b%2A~".
		String s = URLEncoder.encode(theValue, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		// With keepSlash, "dir/a b" becomes "dir/a%20b" instead of "dir%2Fa%20b".
		return keepSlash ? s.replace("%2F", "/") : s;
	}

	/**
	 * Backslashes become slashes and leading slashes are dropped; the first segment is the
	 * container and the rest the prefix with a trailing '/', so "\bucket\in\x" gives ["bucket",
	 * "in/x/"] and both "bucket" and "bucket/" give ["bucket", ""].
	 */
	private String[] split(String theDirectory)
	{
		String dir = Util.noNull(theDirectory).replace('\\', '/');
		while (dir.startsWith("/"))
			dir = dir.substring(1);
		int pos = dir.indexOf('/');
		String prefix = pos < 0 ? "" : dir.substring(pos + 1);
		if (!prefix.isEmpty() && !prefix.endsWith("/"))
			prefix += "/";
		return new String[] { pos < 0 ? dir : dir.substring(0, pos), prefix };
	}

	/**
	 * Nothing is created; a later upload makes the key with its prefix directly.
	 */
	@Override
	public void makeDir(String theDirectory) throws Exception
	{
		// folders are name prefixes
	}

	@Override
	public Map<String, fsFileInfo> listFiles(String sourceDirectory, fsConnectionFileFilterInt theFileFilter, String eventConsumerId) throws Exception
	{
		String[] dir = split(sourceDirectory);
		// With no filter the mask is null, so every listed entry is kept.
		String mask = theFileFilter == null ? null : theFileFilter.getServerDirectoryListingFileMask();
		Map<String, fsFileInfo> result = new HashMap<>();
		for (fsFileInfo f : listObjects(dir[0], dir[1]))
		{
			// Gets the caller's directory string as given, not the split form; getFile splits it
			// again.
			f.setDirectory(sourceDirectory);
			// The server mask is applied first, then the filter's accept; entries are keyed by
			// file name.
			if ((Util.isBlank(mask) || Util.wildCardMatch(mask, f.getFilename())) && (theFileFilter == null || theFileFilter.accept(f)))
				result.put(f.getFilename(), f);
		}
		return result;
	}

	@Override
	public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath) throws Exception
	{
		String[] dir = split(sourceFile.getDirectory());
		// Files.newOutputStream creates or truncates the file of the same name under theLocalPath.
		File local = new File(theLocalPath, sourceFile.getFilename());
		try (OutputStream out = Files.newOutputStream(local.toPath()))
		{
			download(dir[0], dir[1] + sourceFile.getFilename(), out);
		}
		// Runs after the try block has closed the stream, so no later write can move the modified
		// time set here.
		if (sourceFile.getModifiedDate() != null)
			local.setLastModified(sourceFile.getModifiedDate().getTime());
		return new fsFileInfo(local);
	}


	@Override
	public void writeData(String destDirectory, String theFilename, byte[] theData, Date theModifiedDateTime, fsFileLockInt theLock) throws Exception
	{
		String[] dir = split(destDirectory);
		// The modified date and the lock go unused; the content type is the media type's string
		// with '_' turned into '/' and lower-cased, so a value TEXT_PLAIN is sent as text/plain.
		upload(dir[0], dir[1] + theFilename, theData, getMediaType(theFilename).toString().replace('_', '/').toLowerCase());
	}

	@Override
	public void deleteFile(String sourceDirectory, String theFilename) throws Exception
	{
		String[] dir = split(sourceDirectory);
		delete(dir[0], dir[1] + theFilename);
	}

	@Override
	public void renameFile(String sourceDirectory, String theOldFilename, String destDirectory, String theNewFilename) throws Exception
	{
		String[] from = split(sourceDirectory);
		String[] to = split(destDirectory);
		// If the copy throws, the delete is not reached and the source stays; if the delete
		// throws, the object exists under both names.
		copy(from[0], from[1] + theOldFilename, to[0], to[1] + theNewFilename);
		delete(from[0], from[1] + theOldFilename);
	}

	@Override
	public boolean exists(String sourceDirectory, String theFilename) throws Exception
	{
		fsFileInfo f = new fsFileInfo();
		f.setDirectory(sourceDirectory);
		// A blank file name is recorded as ".", which the other exists treats as a check on the
		// directory itself.
		f.setFilename(Util.isBlank(theFilename) ? "." : theFilename);
		return exists(f);
	}

	/**
	 * A folder (no file name) exists when its container can be listed.
	 */
	@Override
	public boolean exists(fsFileInfo sourceFile) throws Exception
	{
		String[] dir = split(sourceFile.getDirectory());
		try
		{
			if (".".equals(sourceFile.getFilename()))
			{
				// Only proves the prefix can be listed; an empty prefix still counts as existing.
				listObjects(dir[0], dir[1]);
				return true;
			}
			return head(dir[0], dir[1] + sourceFile.getFilename(), sourceFile);
		}
		catch (Exception e)
		{
			// Any error, network or authorisation included, is reported as not existing.
			return false;
		}
	}

	/** The file of an object listed under a prefix, or null for one in a deeper folder */
	protected fsFileInfo toFile(String thePrefix, String theName, Long theSize, Date theModified)
	{
		// Assumes theName starts with thePrefix: prefix "in/" turns "in/a.csv" into "a.csv", while
		// "in/sub/b.csv" and the bare key "in/" return null.
		String name = theName.substring(thePrefix.length());
		if (name.isEmpty() || name.contains("/"))
			return null;
		fsFileInfo f = new fsFileInfo();
		f.setFilename(name);
		f.setFileType(fsFileTypeEnum.FILE);
		f.setSize(theSize);
		// The date is flagged as known only when the store returned one.
		f.setModifiedDate(theModified, theModified != null);
		return f;
	}
}
