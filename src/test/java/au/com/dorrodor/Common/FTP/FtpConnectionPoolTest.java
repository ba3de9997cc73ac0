package au.com.dorrodor.Common.FTP;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilter;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpConnectionPoolTest
{
  @TempDir
  Path tmp;

  @Test
  void apacheProviderConnectsListsPutsGetsAndDeletes() throws Exception
  {
    Path root = FtpServerFixture.dir(tmp, "server").toPath();
    File local = FtpServerFixture.dir(tmp, "local");
    File out = FtpServerFixture.dir(tmp, "out");
    Files.write(local.toPath().resolve("a.csv"), "1,2\n".getBytes());
    try (FtpServerFixture server = new FtpServerFixture(root))
    {
      FtpConnectionPool pool = new FtpConnectionPool("t4", "ftp", server.settings(FtpConnectionIntApache.class.getName()), "test");
      FtpConnectionInt ftp = pool.getConnection();
      assertTrue(ftp instanceof FtpConnectionIntApache);
      ftp.mkdir("/in");
      ftp.chdir("/in");
      ftp.setType(FtpConnectionInt.TRANSFER_MODE_BINARY);
      ftp.put(local.getPath() + "/a.csv", "a.csv");
      ftp.put(local.getPath() + "/a.csv", "b.txt");

      fsConnectionFileFilter filter = new fsConnectionFileFilter();
      filter.setServerDirectoryListingFileMask("*.csv");
      fsFileInfo[] listing = ftp.dir("/in", filter);
      assertEquals(1, listing.length);
      assertEquals("a.csv", listing[0].getFilename());
      assertEquals(4L, listing[0].getSize());

      ftp.get(out.getPath(), "a.csv");
      assertEquals("1,2\n", Files.readString(out.toPath().resolve("a.csv")));
      ftp.delete("a.csv");
      assertEquals(1, ftp.dir("/in", null).length);
      pool.returnConnection(ftp);
      pool.close();
    }
  }

  @Test
  void edtProviderIsRefusedForWantOfALicence() throws Exception
  {
    try (FtpServerFixture server = new FtpServerFixture(FtpServerFixture.dir(tmp, "server").toPath()))
    {
      FtpConnectionPool pool = new FtpConnectionPool("t4", "ftp", server.settings(null), "test");
      Exception e = assertThrows(FtpException.class, pool::getConnection);
      assertTrue(e.getMessage().contains("licence"), e.getMessage());
      pool.close();
    }
  }
}
