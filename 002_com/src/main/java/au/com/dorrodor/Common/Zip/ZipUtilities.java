package au.com.dorrodor.Common.Zip;

import au.com.dorrodor.Common.Application.ApplicationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

/**
 * Compression helpers: gzip streams, zip files and 7z archives.
 */
public class ZipUtilities
{
  private ZipUtilities()
  {
    // Static helpers only
  }

  /**
   * Closing the gzip stream writes its trailer and also closes theOutput. theInput is left open
   * for the caller.
   */
  public static void gzip(InputStream theInput, OutputStream theOutput) throws IOException
  {
    try (GZIPOutputStream gz = new GZIPOutputStream(theOutput))
    {
      theInput.transferTo(gz);
    }
  }

  /**
   * Writes theSourceFile into a new zip file, and deletes the source when asked.
   */
  public static void zip(String theZipFile, String theSourceFile, boolean theDeleteSource) throws IOException
  {
    // The entry is named after the source file alone, without its directory.
    File source = new File(theSourceFile);
    try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(theZipFile));
         InputStream in = new FileInputStream(source))
    {
      zos.putNextEntry(new ZipEntry(source.getName()));
      in.transferTo(zos);
      zos.closeEntry();
    }
    // Reached only after the zip has closed without error, so a failed write never deletes the
    // source.
    if (theDeleteSource)
      Files.delete(source.toPath());
  }

  /**
   * Extracts every file of a zip file, or of a 7z archive (by its .7z extension), into
   * theTargetDir and returns their paths in archive order. An existing file of the same name is
   * replaced when theOverwrite is set, else it is an error.
   */
  public static List<String> unzip(String theArchive, boolean theOverwrite, String theTargetDir)
  throws ApplicationException
  {
    List<String> result = new ArrayList<String>();
    try
    {
      // The extension test ignores case. Any other name is read as a zip.
      if (theArchive.toLowerCase().endsWith(".7z"))
      {
        try (SevenZFile archive = SevenZFile.builder().setFile(theArchive).get())
        {
          SevenZArchiveEntry entry;
          // Directory entries are skipped; extract makes the folders a file needs.
          while ((entry = archive.getNextEntry()) != null)
            if (!entry.isDirectory())
              result.add(extract(archive.getInputStream(entry), entry.getName(), theOverwrite, theTargetDir));
        }
      }
      else
      {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(theArchive)))
        {
          ZipEntry entry;
          while ((entry = zis.getNextEntry()) != null)
            if (!entry.isDirectory())
              result.add(extract(zis, entry.getName(), theOverwrite, theTargetDir));
        }
      }
    }
    catch (IOException e)
    {
      // Also covers an entry outside the folder, and an existing file when theOverwrite is not
      // set. Files extracted before the failure stay on disk.
      throw new ApplicationException("Unable to extract " + theArchive + ": " + e.getMessage());
    }
    return result;
  }

  /**
   * theInput is not closed here, because a ZipInputStream serves every entry through the same
   * stream.
   */
  private static String extract(InputStream theInput, String theName, boolean theOverwrite, String theTargetDir)
  throws IOException
  {
    File target = new File(theTargetDir, theName);
    File base = new File(theTargetDir == null ? "." : theTargetDir).getCanonicalFile();
    // Canonical paths are compared, so a name such as ../x, or a link that resolves outside
    // theTargetDir, is refused. With a null theTargetDir the current directory is the base.
    if (!target.getCanonicalFile().toPath().startsWith(base.toPath()))
      throw new IOException("Entry " + theName + " is outside the target folder");
    if (target.getParentFile() != null)
      target.getParentFile().mkdirs();
    // Without REPLACE_EXISTING, Files.copy throws when the target exists.
    if (theOverwrite)
      Files.copy(theInput, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    else
      Files.copy(theInput, target.toPath());
    return target.getPath();
  }
}
