/*
 * Runs FilesystemManager against an FTP server from FtpServerFixture, rooted in the JUnit temp
 * directory, with FtpConnectionIntApache's class name passed to the fixture's settings to pick the
 * client. The first test configures two FTP-mode data sources, ftp and edt. It drives the ftp one
 * through fsConnectionFactoryFtp (put, exists, a masked listing, get, delete) and then expects
 * getConnection for edt to be refused. The second test expects a wrong password to fail
 * getConnection with the server's reply code. FilesystemManager is a singleton, so each test stops
 * it in a finally block before the next test configures it again.
 */
package au.com.dorrodor.Common.FileSystem;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.FTP.FtpConnectionIntApache;
import au.com.dorrodor.Common.FTP.FtpServerFixture;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesystemManagerFtpTest
{
  @TempDir
  Path tmp;

  @Test
  void ftpDataSourceThroughTheApacheProviderAndEdtRefused() throws Exception
  {
    File local = FtpServerFixture.dir(tmp, "local");
    File work = FtpServerFixture.dir(tmp, "work");
    // The server root gets an in folder so that puts to "/in" have an existing target directory.
    FtpServerFixture.dir(tmp, "server/in");
    Files.writeString(local.toPath().resolve("a.csv"), "1,2\n");
    Files.writeString(local.toPath().resolve("b.txt"), "x");
    FilesystemManager fsMgr = FilesystemManager.getInstance();
    try (FtpServerFixture server = new FtpServerFixture(tmp.resolve("server")))
    {
      Properties p = server.settings(FtpConnectionIntApache.class.getName());
      p.setProperty("fs_data_sources", "ftp,edt");
      p.setProperty("fs_ftp_mode", "FTP");
      p.setProperty("fs_edt_mode", "FTP");
      // Copies every fs_ftp_ connection setting under an fs_edt_ name, so edt reaches the same
      // server as ftp.
      for (String key : server.settings(null).stringPropertyNames())
        p.setProperty(key.replace("fs_ftp_", "fs_edt_"), server.settings(null).getProperty(key));
      fsMgr.configure("fstest", "1.0", "fs", p);
      fsMgr.start();
      fsConnectionFactoryFtp factory = fsConnectionFactoryFtp.getInstance();
      // Both names in fs_data_sources get a pool, including edt, whose connections are refused
      // later.
      assertEquals(2, factory.getPoolList().size());

      fsConnectionInt conn = factory.getConnection("ftp");
      conn.putFile(new fsFileInfo(new File(local, "a.csv")), "/in", false, null);
      // Unlike the put before it, this one passes true, and the local b.txt is gone afterwards, so
      // true removes the source file once it is uploaded.
      conn.putFile(new fsFileInfo(new File(local, "b.txt")), "/in", true, null);
      assertFalse(new File(local, "b.txt").exists());
      assertTrue(conn.exists("/in", "a.csv"));
      assertFalse(conn.exists("/in", "missing.csv"));
      fsConnectionFileFilter filter = new fsConnectionFileFilter();
      filter.setServerDirectoryListingFileMask("*.csv");
      // The server-side mask *.csv leaves b.txt out, so only a.csv is listed.
      Map<String, fsFileInfo> listing = conn.listFiles("/in", filter, null);
      assertEquals(1, listing.size());
      fsFileInfo remote = listing.get("a.csv");
      // "1,2\n" is three characters plus the newline, which gives 4 bytes.
      assertEquals(4L, remote.getSize());
      fsFileInfo copy = conn.getFile(remote, work.getPath());
      assertEquals("1,2\n", Files.readString(Path.of(copy.getPath())));
      conn.deleteFile(remote);
      // With a.csv deleted, an unfiltered listing holds only b.txt.
      assertEquals(1, conn.listFiles("/in", null, null).size());
      // The connection goes back to the pool before the edt source is tried.
      factory.freeConnection(conn);

      // The edt pool exists, but getConnection throws a RuntimeException whose message mentions a
      // licence.
      Exception e = assertThrows(RuntimeException.class, () -> factory.getConnection("edt"));
      assertTrue(e.getMessage().contains("licence"), e.getMessage());
    }
    finally
    {
      fsMgr.stop();
    }
  }

  @Test
  void aRefusedLoginFailsTheConnectionWithTheServersReply() throws Exception
  {
    FilesystemManager fsMgr = FilesystemManager.getInstance();
    try (FtpServerFixture server = new FtpServerFixture(FtpServerFixture.dir(tmp, "server").toPath()))
    {
      Properties p = server.settings(FtpConnectionIntApache.class.getName());
      p.setProperty("fs_data_sources", "ftp");
      p.setProperty("fs_ftp_mode", "FTP");
      // Overrides the password from the fixture's settings, so the login itself is refused.
      p.setProperty("fs_ftp_password", "wrong");
      fsMgr.configure("fstest", "1.0", "fs", p);
      fsMgr.start();
      Exception e = assertThrows(RuntimeException.class, () -> fsConnectionFactoryFtp.getInstance().getConnection("ftp"));
      // FTP uses the 530 reply for a login that is not accepted, and the exception message carries
      // that reply.
      assertTrue(e.getMessage().contains("530"), e.getMessage());
    }
    finally
    {
      fsMgr.stop();
    }
  }
}
