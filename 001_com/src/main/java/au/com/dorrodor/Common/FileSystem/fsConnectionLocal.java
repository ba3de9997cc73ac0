package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Connection to folders on this machine. Files are written under a temporary extension, when one
 * is set, and renamed once complete, so that readers never see half a file.
 */
public class fsConnectionLocal extends fsConnectionBase
{
	private boolean itsEnableLocking;
	private String itsTempFileExtension;

	/**
	 * A blank temporary extension writes files straight under their final names.
	 */
	public fsConnectionLocal(String theDataSourceId, boolean enableLocking, String theTempFileExtension)
	{
		super(theDataSourceId);
		itsEnableLocking = enableLocking;
		itsTempFileExtension = theTempFileExtension;
	}

	@Override
	public void changeDir(String theDirectory) throws Exception
	{
		if (!new File(theDirectory).isDirectory())
			throw new Exception("Directory [" + theDirectory + "] does not exist");
	}

	@Override
	public void makeDir(String theDirectory) throws Exception
	{
		// Creates missing parent folders and does not fail when the directory already exists.
		Files.createDirectories(Paths.get(theDirectory));
	}

	/**
	 * Files and folders of the directory that match the server listing mask (wildcards, e.g.
	 * "*.csv") and that the filter accepts.
	 */
	@Override
	public Map<String, fsFileInfo> listFiles(String sourceDirectory, fsConnectionFileFilterInt theFileFilter, String eventConsumerId) throws Exception
	{
		// listFiles returns null, rather than throwing, when the path is not a directory or cannot
		// be read.
		File[] files = new File(sourceDirectory).listFiles();
		if (files == null)
			throw new Exception("Unable to list directory [" + sourceDirectory + "]");
		String mask = theFileFilter == null ? null : theFileFilter.getServerDirectoryListingFileMask();
		Map<String, fsFileInfo> result = new HashMap<>();
		for (File f : files)
		{
			// files being written under the temporary extension are not complete yet
			if (!Util.isBlank(itsTempFileExtension) && f.getName().endsWith(itsTempFileExtension))
				continue;
			// The mask is applied by name before the filter, so accept() only sees matching
			// entries.
			if (!Util.isBlank(mask) && !Util.wildCardMatch(mask, f.getName()))
				continue;
			fsFileInfo info = new fsFileInfo(f);
			if (theFileFilter == null || theFileFilter.accept(info))
				result.put(info.getFilename(), info);
		}
		return result;
	}

	@Override
	public fsFileInfo resolveFilenameSpec(String theFilename) throws Exception
	{
		fsFileInfo spec = super.resolveFilenameSpec(theFilename);
		return new fsFileInfo(new File(spec.getPath()));
	}

	@Override
	public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath) throws Exception
	{
		// The copy keeps the source's name, e.g. /in/a.csv copied to /work becomes /work/a.csv.
		File target = new File(theLocalPath, sourceFile.getFilename());
		FileUtilities.copy(new File(sourceFile.getPath()), target);
		return new fsFileInfo(target);
	}

	@Override
	public fsProcessStatus putFile(fsFileInfo sourceFile, String destDirectory, boolean deleteSource, String ackDirectory) throws Exception
	{
		fsProcessStatus status = new fsProcessStatus();
		File source = new File(sourceFile.getPath());
		File target = new File(destDirectory, sourceFile.getFilename());
		// e.g. a.csv with extension .tmp is written as a.csv.tmp, then renamed to a.csv.
		File temp = Util.isBlank(itsTempFileExtension) ? target : new File(destDirectory, sourceFile.getFilename() + itsTempFileExtension);
		// With deleteSource the file is moved rather than copied, so no second copy remains.
		if (deleteSource)
			FileUtilities.renameFile(source, temp);
		else
			FileUtilities.copy(source, temp);
		// Reference comparison: temp is the same object as target only when no extension is set.
		if (temp != target)
			FileUtilities.renameFile(temp, target);
		status.setProcessSuccess();
		return status;
	}

	/**
	 * Writes the data to the file; through the lock when the file is the locked one.
	 */
	@Override
	public void writeData(String destDirectory, String theFilename, byte[] theData, Date theModifiedDateTime, fsFileLockInt theLock) throws Exception
	{
		File target = new File(destDirectory, theFilename);
		if (theLock != null && theLock.implementsLock() && theLock.isValid())
		{
			theLock.updateLockedFileContents(theData);
		}
		else
		{
			File temp = Util.isBlank(itsTempFileExtension) ? target : new File(destDirectory, theFilename + itsTempFileExtension);
			Files.write(temp.toPath(), theData);
			if (temp != target)
				FileUtilities.renameFile(temp, target);
		}
		// Set after the rename so the final file carries the time; this also applies when writing
		// through the lock.
		if (theModifiedDateTime != null)
			target.setLastModified(theModifiedDateTime.getTime());
	}

	@Override
	public void deleteFile(String sourceDirectory, String theFilename) throws Exception
	{
		FileUtilities.deleteFile(Paths.get(sourceDirectory, theFilename));
	}

	@Override
	public void renameFile(String sourceDirectory, String theOldFilename, String destDirectory, String theNewFilename) throws Exception
	{
		FileUtilities.renameFile(new File(sourceDirectory, theOldFilename), new File(destDirectory, theNewFilename));
	}

	@Override
	public boolean exists(String sourceDirectory, String theFilename) throws Exception
	{
		// a null file name asks for the directory itself
		return Files.exists(theFilename == null ? Paths.get(sourceDirectory) : Paths.get(sourceDirectory, theFilename));
	}

	/**
	 * Also refreshes the size and modified date of the file.
	 */
	@Override
	public boolean exists(fsFileInfo sourceFile) throws Exception
	{
		File f = new File(sourceFile.getPath());
		boolean result = f.exists();
		if (result)
		{
			sourceFile.setSize(f.length());
			sourceFile.setModifiedDate(new Date(f.lastModified()), true);
		}
		return result;
	}

	/**
	 * With locking enabled the file gets an operating system lock, invalid when another process
	 * holds the file, or has moved it away since it was listed: the lock does not create it again.
	 */
	@Override
	public fsFileLockInt lockFile(fsFileInfo theFile)
	{
		// Without locking, the base class decides which lock is returned.
		if (!itsEnableLocking)
			return super.lockFile(theFile);
		// RandomAccessFile in "rw" mode would create a missing file, so this is checked first; the
		// fresh fsFileLockLocal attached here holds nothing and is invalid.
		if (!new File(theFile.getPath()).exists())
		{
			theFile.setLockData(new fsFileLockLocal());
			return theFile.getLockData();
		}
		return new fsFileLockLocal().lockFile(theFile);
	}
}
