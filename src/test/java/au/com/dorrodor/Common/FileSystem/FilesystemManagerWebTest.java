/*
 * Each test builds its settings through start, which prefixes each name=value pair with remote_,
 * configures the singleton under the remote prefix and starts it. connect finds a source's
 * protocol, then that protocol's factory, then a connection by source name. The tests check that
 * CRLF content comes back byte for byte, that a put with the flag set removes the local file, and
 * each provider's own file naming and refusals. The AfterEach hook stops the manager.
 */
package au.com.dorrodor.Common.FileSystem;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ApiStandIn;
import standin.EHubStandIn;
import standin.GraphQLStandIn;

/**
 * The web data sources as a batcher thread takes them from FilesystemManager (list with a filter,
 * get, put, delete), each against a stand-in of stubs/standin in this JVM or a plain HTTP file
 * server, on a free port.
 */
class FilesystemManagerWebTest
{
  @TempDir
  Path tmp;

  /**
   * Ten characters with two CRs and a final newline, so a dropped CR or a trimmed last line would
   * change both the size and the text compared.
   */
  static final String CRLF = "a,b\r\n1,2\r\n";

  @AfterEach
  void stop()
  {
    FilesystemManager.getInstance().stop();
  }

  /** Starts the manager with the settings given as "name=value" after the prefix remote_ */
  private static void start(String... theSettings) throws Exception
  {
    Properties p = new Properties();
    for (String s : theSettings)
      p.setProperty("remote_" + s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
    FilesystemManager fsMgr = FilesystemManager.getInstance();
    fsMgr.configure("remotetest", "1.0", "remote", p);
    fsMgr.start();
  }

  private static fsConnectionInt connect(String theSource)
  {
    FilesystemManager fsMgr = FilesystemManager.getInstance();
    return fsMgr.getDataSourceFactory(fsMgr.getDataSource(theSource).getProtocol()).getConnection(theSource);
  }

  private fsFileInfo local(String theName, String theContent) throws Exception
  {
    // Writes the file into the temp directory and wraps the result in an fsFileInfo for putFile.
    return new fsFileInfo(Files.writeString(tmp.resolve(theName), theContent).toFile());
  }

  private String work() throws Exception
  {
    // createDirectories also succeeds when the folder exists, so repeated calls return the same
    // path.
    return Files.createDirectories(tmp.resolve("work")).toString();
  }

  private static String read(fsFileInfo theFile) throws Exception
  {
    return Files.readString(Path.of(theFile.getPath()));
  }

  @Test
  void webListsAndFetchesFromAPlainFileServer() throws Exception
  {
    // Creates reports/old and keeps reports, so the listing below contains a folder that the mask
    // must leave out.
    Path reports = Files.createDirectories(tmp.resolve("site/reports/old")).getParent();
    Files.writeString(reports.resolve("a.csv"), CRLF);
    Files.writeString(reports.resolve("b.txt"), "b");
    int port;
    // Binding port 0 gives a free port number, and the socket is closed again so the Python server
    // can take that port.
    try (ServerSocket s = new ServerSocket(0))
    {
      port = s.getLocalPort();
    }
    // Output goes to http.log so an unread pipe cannot fill up.
    Process server = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(port), "--bind", "127.0.0.1", "--directory",
        tmp.resolve("site").toString()).redirectErrorStream(true).redirectOutput(tmp.resolve("http.log").toFile()).start();
    try
    {
      // Tries to connect up to 100 times at 100 ms intervals, and stops at the first success, once
      // the server is listening.
      for (int i = 0; i < 100; i++)
        try (Socket s = new Socket("127.0.0.1", port))
        {
          break;
        }
        catch (Exception e)
        {
          Thread.sleep(100);
        }
      start("data_sources=web", "web_mode=WEB", "web_url=http://127.0.0.1:" + port, "web_get_file_modification_time=true");
      fsConnectionInt web = connect("web");
      fsConnectionFileFilter filter = new fsConnectionFileFilter();
      filter.setServerDirectoryListingFileMask("*.csv");
      Map<String, fsFileInfo> listing = web.listFiles("reports", filter, null);
      assertEquals(Set.of("a.csv"), listing.keySet(), "no folder, only the mask");
      assertEquals(CRLF.length(), listing.get("a.csv").getSize());
      assertEquals(CRLF, read(web.getFile(listing.get("a.csv"), work())));
      // The WEB source refuses to delete.
      assertThrows(Exception.class, () -> web.deleteFile(listing.get("a.csv")), "read-only");
    }
    finally
    {
      server.destroy();
    }
  }

  @Test
  void apiKeepsTheBytesOfTheFilesItStoresAndFetches() throws Exception
  {
    // The server checks an API key named key with the value keyvalue, which matches the api_
    // settings below.
    try (ApiStandIn api = new ApiStandIn(0, "APIKEY", "key", "keyvalue"))
    {
      api.start();
      start("data_sources=api", "api_mode=API", "api_url=http://127.0.0.1:" + api.getPort() + "/v1", "api_auth_provider=APIKEY",
          "api_api_key_name=key", "api_api_key_value=keyvalue");
      fsConnectionInt conn = connect("api");
      // The flag true removes the local a.csv once it has been stored.
      assertTrue(conn.putFile(local("a.csv", CRLF), "in", true, null).getProcessSuccess());
      assertFalse(Files.exists(tmp.resolve("a.csv")));
      Map<String, fsFileInfo> listing = conn.listFiles("in", null, null);
      // The API assigns its own name to the stored file, "1", rather than keeping a.csv.
      assertEquals(Set.of("1"), listing.keySet(), "named by the API");
      assertEquals(CRLF.length(), listing.get("1").getSize());
      assertEquals(CRLF, read(conn.getFile(listing.get("1"), work())), "CRs and the final newline kept");
      conn.deleteFile(listing.get("1"));
      assertTrue(conn.listFiles("in", null, null).isEmpty());
    }
  }

  @Test
  void webhookPostsEachFileToItsUrl() throws Exception
  {
    try (ApiStandIn api = new ApiStandIn(0, "BASIC", "hook", "hookpass"))
    {
      api.start();
      String url = "http://127.0.0.1:" + api.getPort();
      start("data_sources=hook,api", "hook_mode=WEBHOOK", "hook_url=" + url + "/hook", "hook_auth_provider=BASIC",
          "hook_basic_auth_username=hook", "hook_basic_auth_password=hookpass", "api_mode=API", "api_url=" + url, "api_auth_provider=BASIC",
          "api_basic_auth_username=hook", "api_basic_auth_password=hookpass");
      // The last argument is a directory, and the server's answer is saved there as a.json.ack.
      assertTrue(connect("hook").putFile(local("a.json", "{\"a\":1}"), "any", false, tmp.toString()).getProcessSuccess());
      assertEquals("1", Files.readString(tmp.resolve("a.json.ack")), "the answer acknowledges it");
      // The hook posted to the path /hook, so the api source on the same server lists the body
      // under directory hook as file 1.
      fsConnectionInt back = connect("api");
      assertEquals("{\"a\":1}", read(back.getFile(back.listFiles("hook", null, null).get("1"), work())));
    }
  }

  @Test
  void graphqlRunsTheQueriesOfItsSettings() throws Exception
  {
    try (GraphQLStandIn graphql = new GraphQLStandIn(0, "BASIC", "gql", "gqlpass"))
    {
      graphql.start();
      // Each query declares the variables it needs (directory, name, content), which the provider
      // fills for the operation.
      start("data_sources=gql", "gql_mode=GRAPHQL", "gql_url=http://127.0.0.1:" + graphql.getPort() + "/graphql",
          "gql_auth_provider=BASIC", "gql_basic_auth_username=gql", "gql_basic_auth_password=gqlpass",
          "gql_list_query=query($directory: String) { files(directory: $directory) { name size modified } }",
          "gql_get_query=query($directory: String, $name: String) { file(directory: $directory, name: $name) { content } }",
          "gql_put_query=mutation($directory: String, $name: String, $content: String) { putFile(directory: $directory, name: $name, content: $content) }",
          "gql_delete_query=mutation($directory: String, $name: String) { deleteFile(directory: $directory, name: $name) }");
      fsConnectionInt conn = connect("gql");
      conn.putFile(local("a.csv", CRLF), "in", false, null);
      conn.putFile(local("b.xml", "<b/>"), "in", false, null);
      Map<String, fsFileInfo> listing = conn.listFiles("in", null, null);
      assertEquals(Set.of("a.csv", "b.xml"), listing.keySet());
      assertEquals(CRLF, read(conn.getFile(listing.get("a.csv"), work())));
      conn.deleteFile(listing.get("a.csv"));
      assertEquals(Set.of("b.xml"), conn.listFiles("in", null, null).keySet());
      // Deleting a file that is already gone fails, with the server's error raised as an
      // exception.
      assertThrows(Exception.class, () -> conn.deleteFile(listing.get("a.csv")), "an error of the API");
    }
  }

  @Test
  void ehubListsRetrievesAndAcknowledgesMessagesUnderTheOutputMask() throws Exception
  {
    try (EHubStandIn hub = new EHubStandIn(0, "APIKEY", "key", "hubpass"))
    {
      hub.start();
      start("data_sources=hub", "hub_mode=EHUB", "hub_url=http://127.0.0.1:" + hub.getPort(), "hub_auth_provider=APIKEY",
          "hub_api_key_name=key", "hub_api_key_value=hubpass");
      fsConnectionInt conn = connect("hub");
      conn.putFile(local("m.json", "{\"m\":1}"), "queue", false, null);
      fsConnectionFileFilter filter = new fsConnectionFileFilter();
      // Listing without an output filename mask is refused with a message about the output file
      // mask.
      assertTrue(assertThrows(Exception.class, () -> conn.listFiles("queue", filter, null)).getMessage().contains("output file mask"));
      // MSG_{docId} names each message by its docId, so the single message, with docId 1, is
      // listed as MSG_1.
      filter.setOutputFilenameMask("MSG_{docId}");
      Map<String, fsFileInfo> listing = conn.listFiles("queue", filter, null);
      assertEquals(Set.of("MSG_1"), listing.keySet());
      fsFileInfo copy = conn.getFile(listing.get("MSG_1"), work());
      // The fetched copy keeps the masked name and gains a .json extension.
      assertEquals("MSG_1.json", new java.io.File(copy.getPath()).getName());
      assertEquals("{\"m\":1}", read(copy));
      conn.deleteFile(listing.get("MSG_1"));
      // Deleting the message acknowledges it, so it drops out of later listings.
      assertTrue(conn.listFiles("queue", filter, null).isEmpty(), "acknowledged");
    }
  }
}
