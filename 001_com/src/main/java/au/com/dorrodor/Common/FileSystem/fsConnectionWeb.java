/*
 * Presents a web server's directory listing pages as a read-only file source. listFiles fetches
 * the page for a folder, pulls each href out with LINK and keeps the values that name a single
 * file; when modified times are enabled it then calls exists(fsFileInfo) for each file, which
 * sends a HEAD request to fill in the modified time and size. getFile downloads with a GET through
 * open, which rejects any response but 200. Every request uses a fresh WebClient built from the
 * stored timeouts and proxy, with no authentication.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthNone;
import au.com.dorrodor.Common.Web.WebHttpResponse;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Read-only data source over a web server's directory listings: the files of a folder are the
 * links of the page at base URL/folder, downloaded with the configured buffer size. When asked,
 * each file's modified time is read with a HEAD request, pausing between requests.
 */
public class fsConnectionWeb extends fsConnectionBase
{
	/**
	 * Matches single- or double-quoted href values in any letter case. The captured value must run
	 * straight to the closing quote, so a link carrying a query or fragment, such as "a.csv?x=1",
	 * does not match at all.
	 */
	private static final Pattern LINK = Pattern.compile("href\\s*=\\s*[\"']([^\"'?#]+)[\"']", Pattern.CASE_INSENSITIVE);

	private String itsBaseURL;
	private Proxy itsProxy;
	private int itsTimeoutConnectionSecs;
	private int itsTimeoutTransferSecs;
	private boolean itsGetModifiedTime;
	private int itsTransferBufferSize;
	private double itsModificationTimePauseSecs;

	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Class is consumed by trusted code")
	public fsConnectionWeb(String theDataSourceId, String theBaseURL, Proxy theProxy, int theTimeoutConnectionSecs, int theTimeoutTransferSecs,
			boolean theGetModifiedTime, int theTransferBufferSize, double theModificationTimePauseSecs)
	{
		super(theDataSourceId);
		itsBaseURL = theBaseURL;
		itsProxy = theProxy;
		itsTimeoutConnectionSecs = theTimeoutConnectionSecs;
		itsTimeoutTransferSecs = theTimeoutTransferSecs;
		itsGetModifiedTime = theGetModifiedTime;
		itsTransferBufferSize = theTransferBufferSize;
		itsModificationTimePauseSecs = theModificationTimePauseSecs;
	}

	@Override
	public boolean supportsFileTimestamps()
	{
		return itsGetModifiedTime;
	}

	private WebClient getWebClient()
	{
		return new WebClient().setTimeoutConnectionSecs(itsTimeoutConnectionSecs).setTimeoutTransferSecs(itsTimeoutTransferSecs)
				.setProxy(itsProxy).setAuthProvider(new WebClientAuthNone());
	}

	private String getURL(String theFolder, String theFilename)
	{
		String url = Util.noNull(itsBaseURL);
		if (!Util.isBlank(theFolder))
			url += (url.endsWith("/") ? "" : "/") + theFolder;
		if (!Util.isBlank(theFilename))
			url += (url.endsWith("/") ? "" : "/") + URLEncoder.encode(theFilename, StandardCharsets.UTF_8).replace("+", "%20");
		return url;
	}

	/**
	 * On success the caller owns the open connection and must disconnect it.
	 */
	private HttpURLConnection open(String theMethod, String theURL) throws Exception
	{
		HttpURLConnection huc = getWebClient().getHttpURLConnection(theMethod, new URL(theURL), null);
		if (huc.getResponseCode() != 200)
		{
			huc.disconnect();
			throw new Exception(theMethod + " " + theURL + " failed, response code = " + huc.getResponseCode());
		}
		return huc;
	}

	@Override
	public void makeDir(String theDirectory) throws Exception
	{
		throw unsupported("directory create");
	}

	@Override
	public Map<String, fsFileInfo> listFiles(String sourceDirectory, fsConnectionFileFilterInt theFileFilter, String eventConsumerId) throws Exception
	{
		WebHttpResponse page = getWebClient().doGet(getURL(sourceDirectory, null), null);
		if (page == null || page.ReturnCode != 200)
			throw new Exception("Unable to list [" + getURL(sourceDirectory, null) + "]" + (page == null ? "" : ", response code = " + page.ReturnCode));
		String mask = theFileFilter == null ? null : theFileFilter.getServerDirectoryListingFileMask();
		Map<String, fsFileInfo> result = new HashMap<>();
		Matcher m = LINK.matcher(Util.noNull(page.Body));
		while (m.find())
		{
			// Only links naming a file in this folder's listing are kept.
			String link = m.group(1);
			// folders, parent links and links to other sites are not files of this folder
			if (link.endsWith("/") || link.contains("://") || link.startsWith(".."))
				continue;
			// The name is the last path segment, decoded: "sub/report%201.csv" becomes "report
			// 1.csv". A decoded "/" or "\" (from %2F or %5C) is rejected on the next line.
			String name = URLDecoder.decode(link.substring(link.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
			if (Util.isBlank(name) || name.contains("/") || name.contains("\\") || name.equals("..") || name.equals(".")
					|| (!Util.isBlank(mask) && !Util.wildCardMatch(mask, name)))
				continue;
			fsFileInfo f = new fsFileInfo();
			f.setDirectory(sourceDirectory);
			f.setFilename(name);
			f.setFileType(fsFileTypeEnum.FILE);
			// Placeholder time until the server's own time is read. The filter runs before that
			// read, so it sees this placeholder.
			f.setModifiedDate(new Date(), false);
			if (theFileFilter == null || theFileFilter.accept(f))
				result.put(name, f);
		}
		// One HEAD request per kept file, with a pause after each. A file whose HEAD fails stays
		// in the result with its placeholder time, because the result of exists is ignored here.
		if (itsGetModifiedTime)
		{
			for (fsFileInfo f : result.values())
			{
				exists(f);
				if (itsModificationTimePauseSecs > 0)
					Thread.sleep((long) (itsModificationTimePauseSecs * 1000));
			}
		}
		return result;
	}

	@Override
	public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath) throws Exception
	{
		HttpURLConnection huc = open("GET", getURL(sourceFile.getDirectory(), sourceFile.getFilename()));
		File local = new File(theLocalPath, sourceFile.getFilename());
		try (InputStream in = huc.getInputStream(); FileOutputStream out = new FileOutputStream(local))
		{
			// A buffer size of zero or less falls back to 1024 bytes.
			byte[] buffer = new byte[itsTransferBufferSize > 0 ? itsTransferBufferSize : 1024];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		}
		finally
		{
			huc.disconnect();
		}
		// A Last-Modified header of 0 means the server sent none, and the download then keeps its
		// local time.
		if (huc.getLastModified() > 0)
			local.setLastModified(huc.getLastModified());
		return new fsFileInfo(local);
	}

	@Override
	public fsProcessStatus putFile(fsFileInfo sourceFile, String destDirectory, boolean deleteSource, String ackDirectory) throws Exception
	{
		throw unsupported("put file");
	}

	@Override
	public void writeData(String destDirectory, String theFilename, byte[] theData, Date theModifiedDateTime, fsFileLockInt theLock) throws Exception
	{
		throw unsupported("write data");
	}

	@Override
	public void deleteFile(String sourceDirectory, String theFilename) throws Exception
	{
		throw unsupported("file delete");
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
			// Any failure, including a response other than 200, counts as the file not existing.
			open("HEAD", getURL(sourceDirectory, theFilename)).disconnect();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Also reads the size and modified time that the server reports.
	 */
	@Override
	public boolean exists(fsFileInfo sourceFile) throws Exception
	{
		try
		{
			HttpURLConnection huc = open("HEAD", getURL(sourceFile.getDirectory(), sourceFile.getFilename()));
			if (huc.getLastModified() > 0)
				sourceFile.setModifiedDate(new Date(huc.getLastModified()), true);
			// The content length is -1 when the server gives none; the stored size is then left as
			// it was.
			if (huc.getContentLengthLong() >= 0)
				sourceFile.setSize(huc.getContentLengthLong());
			huc.disconnect();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	@Override
	public void setTransferBufferSize(int transferBufferSize)
	{
		itsTransferBufferSize = transferBufferSize;
	}
}
