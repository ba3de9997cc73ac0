package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Files.FileNameTokenResolver;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Web.WebContent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Behaviour shared by the connections: the data source id, acknowledgement files and the defaults
 * of the optional operations.
 */
public abstract class fsConnectionBase implements fsConnectionInt
{
	private String itsDataSourceId;

	protected fsConnectionBase(String theDataSourceId)
	{
		itsDataSourceId = theDataSourceId;
	}

	@Override
	public String getDataSourceId()
	{
		return itsDataSourceId;
	}

	@Override
	public boolean supportsFileTimestamps()
	{
		return true;
	}

	@Override
	public boolean supportsFileMasks()
	{
		return true;
	}

	@Override
	public boolean logOperations()
	{
		return true;
	}

	@Override
	public void disconnect()
	{
		// no session is held
	}

	@Override
	public void changeDir(String theDirectory) throws Exception
	{
		// paths are always given in full
	}

	@Override
	public void deleteFile(fsFileInfo sourceFile) throws Exception
	{
		// Connections whose files cannot be addressed by directory and name override this.
		deleteFile(sourceFile.getDirectory(), sourceFile.getFilename());
	}

	@Override
	public boolean exists(fsFileInfo sourceFile) throws Exception
	{
		return exists(sourceFile.getDirectory(), sourceFile.getFilename());
	}

	/**
	 * Resolves the filename tokens of a path, e.g. "out/{date:yyyyMMdd}.csv", and splits it into
	 * directory and file name.
	 */
	@Override
	public fsFileInfo resolveFilenameSpec(String theFilename) throws Exception
	{
		// Backslashes become '/'. "out\\a.csv" gives directory "out" and name "a.csv". A path
		// without '/' has a null directory.
		String path = FileNameTokenResolver.process(theFilename).replace('\\', '/');
		fsFileInfo file = new fsFileInfo();
		int pos = path.lastIndexOf('/');
		file.setDirectory(pos < 0 ? null : path.substring(0, pos));
		file.setFilename(path.substring(pos + 1));
		file.setFileType(fsFileTypeEnum.FILE);
		return file;
	}

	/**
	 * Writes the local file's content with writeData, then deletes the local file when asked.
	 */
	@Override
	public fsProcessStatus putFile(fsFileInfo sourceFile, String destDirectory, boolean deleteSource, String ackDirectory) throws Exception
	{
		fsProcessStatus status = new fsProcessStatus();
		// The source is deleted only after writeData returns; if it throws, the source stays.
		writeData(destDirectory, sourceFile.getFilename(), Files.readAllBytes(new File(sourceFile.getPath()).toPath()), sourceFile.getModifiedDate(), null);
		if (deleteSource)
			FileUtilities.deleteFile(sourceFile);
		status.setProcessSuccess();
		return status;
	}

	@Override
	public fsFileLockInt lockFile(fsFileInfo theFile)
	{
		// This connection does no locking, so the file gets a lock that holds nothing.
		fsFileLockInt lock = new fsFileLockNone();
		theFile.setLockData(lock);
		return lock;
	}

	@Override
	public void setBandwidthThrottle(int bytesPerSecond)
	{
		// not supported by this connection
	}

	@Override
	public void setTransferBufferSize(int transferBufferSize)
	{
		// not supported by this connection
	}

	/** The error of an operation this connection cannot do */
	protected Exception unsupported(String theOperation)
	{
		// Returned, not thrown, so callers write "throw unsupported(...)".
		return new Exception(getClass().getSimpleName() + " [" + itsDataSourceId + "] does not support a " + theOperation + " operation");
	}

	/** The local copy of a listed file, refused when its name would place it outside theLocalPath */
	protected File localFile(fsFileInfo sourceFile, String theLocalPath) throws Exception
	{
		File local = new File(theLocalPath, sourceFile.getFilename());
		// Canonical paths resolve ".." and links before comparing. "../x" is refused.
		// Path.startsWith compares whole names, so "/data/in2" is not inside "/data/in".
		if (!local.getCanonicalFile().toPath().startsWith(new File(theLocalPath).getCanonicalFile().toPath()))
			throw new Exception("File [" + sourceFile.getFilename() + "] is outside the local path");
		return local;
	}

	/**
	 * Writes a response that acknowledges a file to "name.ack" in the (local) ack directory.
	 * @return the ack file, or null when no ack directory is given
	 */
	protected fsFileInfo writeAckFile(fsFileInfo sourceFile, String theResponseBody, String ackDirectory) throws Exception
	{
		if (Util.isBlank(ackDirectory))
			return null;
		File ack = new File(ackDirectory, sourceFile.getFilename() + ".ack");
		// An existing ack file of the same name is overwritten.
		Files.write(ack.toPath(), Util.noNull(theResponseBody).getBytes(StandardCharsets.UTF_8));
		return new fsFileInfo(ack);
	}

	/** The media type of a file by its extension */
	protected WebContent.MediaType getMediaType(String theFilename)
	{
		// Matching ignores case: "A.JSON" is JSON. Unknown extensions are sent as plain text.
		String name = theFilename.toLowerCase();
		if (name.endsWith(".xml"))
			return WebContent.MediaType.TEXT_XML;
		if (name.endsWith(".json"))
			return WebContent.MediaType.APPLICATION_JSON;
		if (name.endsWith(".csv"))
			return WebContent.MediaType.TEXT_CSV;
		return WebContent.MediaType.TEXT_PLAIN;
	}
}
