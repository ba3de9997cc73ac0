package au.com.dorrodor.Common.FTP;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * An FTP server on this machine (port 18400-18449, passive ports 18450-18499) serving a folder
 * to user ftpuser, and the settings of an FTP data source "ftp" (prefix "fs") that reach it.
 */
public final class FtpServerFixture implements AutoCloseable
{
  public final int port;
  private final FtpServer itsServer;

  public FtpServerFixture(Path theRoot) throws Exception
  {
    port = freePort();
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    listener.setPort(port);
    DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
    data.setPassivePorts("18450-18499");
    listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
    factory.addListener("default", listener.createListener());
    PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
    File userFile = File.createTempFile("ftpusers", ".properties");
    userFile.deleteOnExit();
    users.setFile(userFile);
    UserManager userManager = users.createUserManager();
    BaseUser user = new BaseUser();
    user.setName("ftpuser");
    user.setPassword("ftppass");
    user.setHomeDirectory(theRoot.toString());
    user.setAuthorities(List.of(new WritePermission()));
    userManager.save(user);
    factory.setUserManager(userManager);
    itsServer = factory.createServer();
    itsServer.start();
  }

  private static int freePort() throws Exception
  {
    for (int p = 18400; p < 18450; p++)
    {
      try (ServerSocket s = new ServerSocket(p))
      {
        return p;
      }
      catch (Exception e)
      {
        // taken, try the next
      }
    }
    throw new Exception("No free port in 18400-18449");
  }

  /** Settings of data source "ftp" under prefix "fs", using the given provider (null for the default) */
  public Properties settings(String theProvider)
  {
    Properties p = new Properties();
    p.setProperty("fs_ftp_host", "127.0.0.1");
    p.setProperty("fs_ftp_port", String.valueOf(port));
    p.setProperty("fs_ftp_username", "ftpuser");
    p.setProperty("fs_ftp_password", "ftppass");
    p.setProperty("fs_ftp_password_encrypted", "false");
    p.setProperty("fs_ftp_ftp_timeout", "20");
    if (theProvider != null)
      p.setProperty("fs_ftp_ftp_provider", theProvider);
    return p;
  }

  @Override
  public void close()
  {
    itsServer.stop();
  }

  public static File dir(Path theRoot, String theName)
  {
    File f = theRoot.resolve(theName).toFile();
    f.mkdirs();
    return f;
  }
}
