package au.com.dorrodor.Common.FileSystem;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingConsumer;
import org.junit.jupiter.api.io.TempDir;

import standin.GoogleStorageStandIn;

/**
 * The cloud data sources through FilesystemManager as a batcher thread uses them, each against a
 * server on this machine: AZURE on Azurite and AWS on s3rver (npm, started from node_modules),
 * GOOGLE on the stand-in of stubs/standin.
 */
class FilesystemManagerCloudTest
{
  static final String AZURITE_ACCOUNT = "devstoreaccount1";
  static final String AZURITE_KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

  @TempDir
  Path tmp;

  static int freePort() throws IOException
  {
    try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress()))
    {
      return s.getLocalPort();
    }
  }

  /** Starts a server of node_modules/.bin and waits until its port answers */
  Process startNode(int thePort, String... theCommand) throws Exception
  {
    theCommand[0] = "node_modules/.bin/" + theCommand[0];
    Process p = new ProcessBuilder(theCommand).redirectErrorStream(true).redirectOutput(tmp.resolve("server.log").toFile()).start();
    for (int i = 0; i < 150 && p.isAlive(); i++)
    {
      try (Socket s = new Socket("127.0.0.1", thePort))
      {
        return p;
      }
      catch (IOException e)
      {
        Thread.sleep(200);
      }
    }
    p.destroyForcibly();
    throw new Exception(theCommand[0] + " did not start: " + Files.readString(tmp.resolve("server.log")));
  }

  /**
   * As a batcher thread: puts two files into container/in, lists it with a mask, fetches the
   * match, moves it to container/archive and deletes the other; container/in then lists empty.
   */
  void runAsBatcher(Properties theSettings, String theContainer, ThrowingConsumer<fsConnectionInt> thePreparation) throws Throwable
  {
    File local = tmp.resolve("local").toFile();
    File work = tmp.resolve("work").toFile();
    local.mkdirs();
    work.mkdirs();
    Files.writeString(local.toPath().resolve("a.csv"), "1,2\r\n3,4\r\n");
    Files.writeString(local.toPath().resolve("b.txt"), "x");
    String in = theContainer + "/in";
    String archive = theContainer + "/archive";
    FilesystemManager fsMgr = FilesystemManager.getInstance();
    theSettings.setProperty("remote_data_sources", "cloud");
    try
    {
      fsMgr.configure("remotetest", "1.0", "remote", theSettings);
      fsMgr.start();
      fsConnectionFactoryInt factory = fsMgr.getDataSourceFactory(fsMgr.getDataSource("cloud").getProtocol());
      fsConnectionInt conn = factory.getConnection("cloud");
      thePreparation.accept(conn);
      conn.putFile(new fsFileInfo(new File(local, "a.csv")), in, false, null);
      conn.putFile(new fsFileInfo(new File(local, "b.txt")), in, true, null);
      assertFalse(new File(local, "b.txt").exists());
      fsConnectionFileFilter filter = new fsConnectionFileFilter();
      filter.setServerDirectoryListingFileMask("*.csv");
      Map<String, fsFileInfo> listing = conn.listFiles(in, filter, null);
      assertEquals(Set.of("a.csv"), listing.keySet());
      assertEquals(10L, listing.get("a.csv").getSize());
      fsFileInfo copy = conn.getFile(listing.get("a.csv"), work.getPath());
      assertEquals("1,2\r\n3,4\r\n", Files.readString(Path.of(copy.getPath())));
      conn.renameFile(in, "a.csv", archive, "a.csv");
      conn.deleteFile(in, "b.txt");
      assertEquals(Set.of(), conn.listFiles(in, null, null).keySet());
      assertEquals(Set.of("a.csv"), conn.listFiles(archive, null, null).keySet());
      factory.freeConnection(conn);
    }
    finally
    {
      fsMgr.stop();
    }
  }

  @Test
  void azureOnAzuriteAtItsPathStyleAddress() throws Throwable
  {
    int port = freePort();
    Process azurite = startNode(port, "azurite-blob", "--blobHost", "127.0.0.1", "--blobPort", String.valueOf(port), "--location",
        tmp.resolve("azurite").toString(), "--silent", "--disableTelemetry");
    try
    {
      Properties p = new Properties();
      p.setProperty("remote_cloud_mode", "AZURE");
      p.setProperty("remote_cloud_account_name", AZURITE_ACCOUNT);
      p.setProperty("remote_cloud_account_key", AZURITE_KEY);
      p.setProperty("remote_cloud_url", "http://127.0.0.1:" + port + "/" + AZURITE_ACCOUNT);
      runAsBatcher(p, "remote", conn -> {
        // the container, made with the connection's own signed request
        AzureRequestParameters create = new AzureRequestParameters();
        create.method = "PUT";
        create.resource = "/remote";
        create.parameters.put("restype", "container");
        Method request = fsConnectionAzure.class.getDeclaredMethod("request", AzureRequestParameters.class, byte[].class);
        request.setAccessible(true);
        request.invoke(conn, create, null);
      });
    }
    finally
    {
      azurite.destroyForcibly();
    }
  }

  @Test
  void awsOnS3rver() throws Throwable
  {
    int port = freePort();
    Process s3rver = startNode(port, "s3rver", "-a", "127.0.0.1", "-p", String.valueOf(port), "-d", tmp.resolve("s3rver").toString(),
        "--silent", "--configure-bucket", "remote");
    try
    {
      Properties p = new Properties();
      p.setProperty("remote_cloud_mode", "AWS");
      p.setProperty("remote_cloud_access_key", "S3RVER");
      p.setProperty("remote_cloud_secret_key", "S3RVER");
      p.setProperty("remote_cloud_url", "http://127.0.0.1:" + port);
      runAsBatcher(p, "remote", conn -> {});
    }
    finally
    {
      s3rver.destroyForcibly();
    }
  }

  @Test
  void googleOnTheStandIn() throws Throwable
  {
    try (GoogleStorageStandIn google = new GoogleStorageStandIn(0, "remote"))
    {
      google.start();
      String url = "http://127.0.0.1:" + google.getPort();
      Properties p = new Properties();
      p.setProperty("remote_cloud_mode", "GOOGLE");
      p.setProperty("remote_cloud_url", url);
      p.setProperty("remote_cloud_token_url", url + GoogleStorageStandIn.TOKEN_PATH + "default/token");
      runAsBatcher(p, "remote", conn -> {});
    }
  }
}
