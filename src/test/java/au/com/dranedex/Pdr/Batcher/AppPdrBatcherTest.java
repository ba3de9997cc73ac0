/*
 * Starts the batcher once for all tests, with the FTP server and properties prepared beforehand;
 * each test drops files into its watched folders or calls its web API, then polls the folders
 * until the expected files appear. Helpers launch the batcher and its command-line tools as child
 * JVMs in the shared temporary folder, so the tests share one running batcher and its directories.
 */
package au.com.dranedex.Pdr.Batcher;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Authentication.KeyManager;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthHMAC;
import au.com.dorrodor.Common.Web.WebHttpResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The batcher started as its README command does, in its own JVM and working directory, with the
 * example settings plus an FTP data source on an FTP server in this JVM; then its tools.
 */
class AppPdrBatcherTest
{
  /**
   * Shared by every test, holding the properties file, all batcher and hub folders, the FTP root
   * and the child process logs.
   */
  @TempDir
  static Path work;
  static Path ftpRoot;
  static FtpServer ftp;
  static int ftpPort;
  static int webPort;
  static Process batcher;

  static final String NEM = "C,NEMP.WORLD,DISPATCHIS\nI,DISPATCH,PRICE,1,REGIONID,RRP\nD,DISPATCH,PRICE,1,NSW1,50\n";

  static int freePort(int theFrom) throws Exception
  {
    // Tries 40 ports upward from theFrom and returns the first one a server socket can bind,
    // closing that socket at once.
    for (int p = theFrom; p < theFrom + 40; p++)
      try (ServerSocket s = new ServerSocket(p))
      {
        return p;
      }
      catch (Exception e)
      {
        // taken
      }
    throw new Exception("No free port from " + theFrom);
  }

  static Process launch(Path theDir, String... theArgs) throws Exception
  {
    // The working directory comes first on the classpath, and -Dconfig names the properties file
    // written into that directory.
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Dconfig=batcher_app.properties",
        "-cp", theDir + File.pathSeparator + System.getProperty("java.class.path")));
    cmd.addAll(Arrays.asList(theArgs));
    // Output goes to a log named after the main class and a nano time stamp, so repeated runs of
    // one tool keep separate logs.
    return new ProcessBuilder(cmd).directory(theDir.toFile()).redirectErrorStream(true)
        .redirectOutput(theDir.resolve(theArgs[0] + "." + System.nanoTime() + ".log").toFile()).start();
  }

  /** Runs a tool to its end, returning its exit code */
  static int run(String... theArgs) throws Exception
  {
    Process p = launch(work, theArgs);
    assertTrue(p.waitFor(90, TimeUnit.SECONDS), "tool ended");
    return p.exitValue();
  }

  static void await(String theWhat, Callable<Boolean> theCheck) throws Exception
  {
    // Up to 300 checks 100 ms apart, about 30 seconds.
    for (int i = 0; i < 300; i++)
    {
      if (theCheck.call())
        return;
      Thread.sleep(100);
    }
    fail("Timed out waiting for " + theWhat);
  }

  static Path file(String thePath)
  {
    return work.resolve(thePath);
  }

  static void write(String thePath, String theContent) throws Exception
  {
    // Written under a temporary name outside the watched folders, then moved in, so the batcher
    // sees only complete content.
    Path part = work.resolve(System.nanoTime() + ".part");
    Files.writeString(part, theContent);
    Files.move(part, file(thePath));
  }

  @BeforeAll
  static void start() throws Exception
  {
    ftpRoot = Files.createDirectories(work.resolve("ftproot"));
    ftpPort = freePort(19050);
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    listener.setPort(ftpPort);
    DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
    // Passive data connections use this fixed port range.
    data.setPassivePorts("19060-19099");
    listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
    factory.addListener("default", listener.createListener());
    PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
    // An empty user file; the batcher user with write permission is saved into it below.
    users.setFile(Files.createFile(work.resolve("ftpusers.properties")).toFile());
    BaseUser user = new BaseUser();
    user.setName("batcher");
    user.setPassword("batcher");
    user.setHomeDirectory(ftpRoot.toString());
    user.setAuthorities(List.of(new WritePermission()));
    factory.setUserManager(users.createUserManager());
    factory.getUserManager().save(user);
    ftp = factory.createServer();
    ftp.start();

    Properties p = new Properties();
    try (InputStream in = AppPdrBatcherTest.class.getResourceAsStream("/batcher/pdrBatcherExample.properties"))
    {
      p.load(in);
    }
    webPort = freePort(19000);
    // The example settings are kept except for these: the free ports, the schema file from the
    // test resources, and a fifth thread on a cron schedule copying batcher/cron to batcher/out.
    p.setProperty("web_server_port", String.valueOf(webPort));
    p.setProperty("batcher_hub_schemafiles", new File(AppPdrBatcherTest.class.getResource("/batcher/aseXML_r38.xsd").toURI()).getPath());
    p.setProperty("batcher_ftp_port", String.valueOf(ftpPort));
    p.setProperty("batcher_threads", "1,2,3,4,5");
    p.setProperty("batcher_thread_5_scheduling_mode", "CRON");
    // Cron with a seconds field: a cycle every two seconds.
    p.setProperty("batcher_thread_5_cron_schedule", "0/2 * * * * ?");
    p.setProperty("batcher_thread_5_source_data_source", "local");
    p.setProperty("batcher_thread_5_source_dir", "batcher/cron");
    p.setProperty("batcher_thread_5_target_data_sources", "local");
    p.setProperty("batcher_thread_5_target_dir", "batcher/out");
    try (FileOutputStream out = new FileOutputStream(file("batcher_app.properties").toFile()))
    {
      p.store(out, null);
    }
    for (String d : new String[] {"batcher/in", "batcher/out", "batcher/archive", "batcher/error", "batcher/received", "batcher/api",
        "batcher/toftp", "batcher/cron", "hub/outbox", "hub/inbox", "hub/archive", "hub/error", "ftproot/upload"})
      Files.createDirectories(file(d));

    batcher = launch(work, "au.com.dranedex.Pdr.Batcher.AppPdrBatcher");
    // the web server listens before the batcher has added its handlers
    await("the web API", () -> {
      try (Socket s = new Socket("127.0.0.1", webPort))
      {
        return get("/api/app/threads").ReturnCode == 200;
      }
      catch (Exception e)
      {
        // A batcher that has died ends the wait, so the assertion below reports it rather than a
        // time out.
        return !batcher.isAlive();
      }
    });
    assertTrue(batcher.isAlive(), "batcher started");
  }

  @AfterAll
  static void stop() throws Exception
  {
    if (batcher != null)
    {
      // destroy requests a normal end, then up to 30 s are allowed before the FTP server is
      // stopped.
      batcher.destroy();
      batcher.waitFor(30, TimeUnit.SECONDS);
    }
    if (ftp != null)
      ftp.stop();
  }

  @Test
  void movesAndTranslatesLocalFilesAndParksFailures() throws Exception
  {
    write("batcher/in/r1.csv", NEM);
    write("batcher/in/r2.csv", NEM.replace("NSW1", "VIC1"));
    write("batcher/in/bad.csv", "D,DISPATCH,PRICE,1,NSW1,1\n");
    // A .txt file is expected to stay in batcher/in untouched.
    write("batcher/in/notes.txt", "not mine");
    await("translated files", () -> Files.exists(file("batcher/out/DONE_r1.json")) && Files.exists(file("batcher/out/DONE_r2.json"))
        && Files.exists(file("batcher/error/bad.csv")));
    assertTrue(Files.readString(file("batcher/out/DONE_r2.json")).contains("\"REGIONID\":\"VIC1\""));
    await("archived sources", () -> Files.exists(file("batcher/archive/r1.csv")) && Files.exists(file("batcher/archive/r2.csv")));
    assertEquals(List.of("notes.txt"), Arrays.asList(file("batcher/in").toFile().list()));
    String perf = get("/api/monitor/performance").Body;
    // The performance report records the output name without extension, the extension and the size
    // unit.
    assertTrue(perf.contains("<Filename>DONE_r1</Filename>") && perf.contains("<FileExtension>json</FileExtension>") && perf.contains("<JobSizeUnits>BYTES</JobSizeUnits>"), perf);
  }

  @Test
  void sendsLocalFilesToFtp() throws Exception
  {
    // 70000 bytes in a varying pattern, written outside the watched folder and moved in whole.
    byte[] zip = new byte[70000];
    for (int i = 0; i < zip.length; i++)
      zip[i] = (byte) (i * 7 + (i >> 8));
    Files.write(file("batcher/toftp.bin"), zip);
    Files.move(file("batcher/toftp.bin"), file("batcher/toftp/data.zip"));
    // The batcher removes the local file once sent, so both conditions are awaited.
    await("file on the FTP server", () -> Files.exists(ftpRoot.resolve("upload/data.zip")) && !Files.exists(file("batcher/toftp/data.zip")));
    // The file can appear on the server before its upload ends, so the size is awaited too.
    await("whole file", () -> Files.size(ftpRoot.resolve("upload/data.zip")) == zip.length);
    assertArrayEquals(zip, Files.readAllBytes(ftpRoot.resolve("upload/data.zip")));
    assertEquals(0, run("au.com.dranedex.Pdr.Batcher.AppPdrBatcherFTPConnectionTest", "batcher_app.properties"));
    // The copy differs only in the FTP password, so the connection test tool must exit with 1.
    Files.writeString(file("batcher_app_bad.properties"), Files.readString(file("batcher_app.properties")).replace("password=batcher", "password=wrong"));
    assertEquals(1, run("au.com.dranedex.Pdr.Batcher.AppPdrBatcherFTPConnectionTest", "batcher_app_bad.properties"));
  }

  static String ack(String theName) throws Exception
  {
    return Files.readString(file("hub/inbox/" + theName));
  }

  @Test
  void acknowledgesHubMessagesAndReadsReturnedAcks() throws Exception
  {
    for (String m : new String[] {"MSG_VALID_1.xml", "MSG_INVALID_2.xml"})
      Files.copy(AppPdrBatcherTest.class.getResourceAsStream("/batcher/" + m), file("hub/" + m));
    // The zip holds a copy of the valid message.
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(file("hub/MSG_ZIP_3.zip").toFile())))
    {
      z.putNextEntry(new ZipEntry("MSG_ZIP_3.xml"));
      z.write(Files.readAllBytes(file("hub/MSG_VALID_1.xml")));
    }
    Files.writeString(file("hub/MSG_BROKEN_4.zip"), "not a zip");
    // All four are moved into the outbox only once complete.
    for (String m : new String[] {"MSG_VALID_1.xml", "MSG_INVALID_2.xml", "MSG_ZIP_3.zip", "MSG_BROKEN_4.zip"})
      Files.move(file("hub/" + m), file("hub/outbox/" + m));

    // Done once the inbox holds four acks and the outbox is empty.
    await("acks", () -> file("hub/inbox").toFile().list().length == 4 && file("hub/outbox").toFile().list().length == 0);
    assertTrue(ack("MSG_VALID_1.ack").contains("status=\"Accept\""));
    assertTrue(ack("MSG_VALID_1.ack").contains("initiatingMessageID=\"NEMMCO-MSG-1\""));
    assertTrue(ack("MSG_VALID_1.ack").contains("<From>PARTA</From>"));
    assertTrue(ack("MSG_INVALID_2.ack").contains("status=\"Reject\""));
    // The schema failure carries code 2 with its description.
    assertTrue(ack("MSG_INVALID_2.ack").contains("<Code description=\"Schema validation failure\">2</Code>"));
    assertTrue(ack("MSG_ZIP_3.ack").contains("status=\"Accept\""));
    assertTrue(ack("MSG_BROKEN_4.ack").contains(">5</Code>"));
    // Accepted inputs are passed on to batcher/received as given, the zip still as a zip; rejected
    // ones are parked in hub/error.
    assertEquals(List.of("MSG_VALID_1.xml", "MSG_ZIP_3.zip"), Arrays.asList(file("batcher/received").toFile().list()).stream().sorted().toList());
    assertEquals(List.of("MSG_BROKEN_4.zip", "MSG_INVALID_2.xml"), Arrays.asList(file("hub/error").toFile().list()).stream().sorted().toList());

    // the acks come back from the hub: positive ones are archived, others parked as errors
    Files.writeString(file("hub/RESEND_5.ack"), ack("MSG_VALID_1.ack").replace("status=\"Accept\">", "status=\"Reject\"><Code>111</Code>"));
    // RESEND_5 is the valid ack turned into a Reject carrying code 111.
    Files.move(file("hub/inbox/MSG_VALID_1.ack"), file("hub/outbox/POS_1.ack"));
    Files.move(file("hub/inbox/MSG_INVALID_2.ack"), file("hub/outbox/NEG_2.ack"));
    Files.move(file("hub/RESEND_5.ack"), file("hub/outbox/RESEND_5.ack"));
    await("acks read", () -> Files.exists(file("hub/archive/POS_1.ack")) && Files.exists(file("hub/error/NEG_2.ack"))
        && Files.exists(file("hub/error/RESEND_5.ack")));
    assertEquals(2, file("batcher/received").toFile().list().length, "acks are not passed on");
  }

  static WebHttpResponse get(String thePath) throws Exception
  {
    // The key configuration is loaded in this JVM on each call, and its HMAC key signs the
    // request.
    KeyManager.getInstance().loadKeyConfiguration();
    WebClient client = new WebClient();
    client.setAuthProvider(new WebClientAuthHMAC().setAPIKey(KeyManager.getInstance().getHMACKey()));
    return client.doGet("http://127.0.0.1:" + webPort + thePath, null);
  }

  @Test
  void webApiReportsThreadsAndRunsApiThreads() throws Exception
  {
    String base = "/api/app/threads";
    WebHttpResponse r = get(base);
    assertEquals(200, r.ReturnCode);
    // Thread 2 polls the hub outbox and thread 3 runs only on API request.
    assertTrue(r.Body.contains("{\"Id\":2,\"Name\":\"From the hub\",\"Description\":\"aseXML messages and acknowledgements from the hub outbox\",\"Mode\":\"POLL\"}"), r.Body);
    assertTrue(r.Body.contains("{\"Id\":3,\"Name\":\"On request\",\"Description\":\"On request\",\"Mode\":\"API\"}"), r.Body);
    r = get(base + "/1/status");
    assertTrue(r.Body.contains("Files processed"), r.Body);
    r = get(base + "/1/configuration");
    // Thread 1 translates with NEMCSV_TO_JSON and renames the output to DONE_ plus the source
    // name, which gives DONE_r1.json.
    assertTrue(r.Body.contains("{\"Name\":\"TranslationSpec\",\"Value\":\"NEMCSV_TO_JSON|RENAME -name DONE_{name}.{extension}\"}"), r.Body);
    assertTrue(r.Body.contains("{\"Name\":\"SourceDir\",\"Value\":\"batcher/in\"}"), r.Body);
    r = get(base + "/9/status");
    assertNotEquals(200, r.ReturnCode);
    assertTrue(r.Body.contains("Invalid batcher thread 9"), r.Body);

    write("batcher/cron/scheduled.txt", "x");
    // Thread 5 runs on its two-second schedule without any request.
    await("scheduled cycle", () -> Files.exists(file("batcher/out/scheduled.txt")));
    write("batcher/api/request.csv", "x");
    Thread.sleep(1500);
    assertTrue(Files.exists(file("batcher/api/request.csv")), "an API thread waits for its request");
    // The execute tool asks the web API on the given port to run thread 3 and exits 0.
    assertEquals(0, run("au.com.dranedex.Pdr.Batcher.AppPdrBatcherAPIExecuteThread", "-t", "3", "-p", String.valueOf(webPort)));
    await("requested cycle", () -> Files.exists(file("batcher/out/request.csv")));
    // Thread 1 is not an API thread, so the tool exits 1.
    assertEquals(1, run("au.com.dranedex.Pdr.Batcher.AppPdrBatcherAPIExecuteThread", "-t", "1", "-p", String.valueOf(webPort)));
  }

  @Test
  void transformToolWritesItsOutputBesideTheInput() throws Exception
  {
    Files.writeString(file("int111_v5.csv"), "gas_date,current_date\n1,current_date\n");
    // REPLACE with -to_line 1 changes only the header line, and RENAME writes DWGM_ plus the input
    // name with extension gascsv beside the input.
    assertEquals(0, run("au.com.dranedex.Pdr.Batcher.AppPdrBatcherTransformTest", "-i", "int111_v5.csv", "-t",
        "REPLACE -find current_date -replace curr_date -to_line 1|RENAME -name DWGM_{name}.gascsv"));
    assertEquals("gas_date,curr_date\n1,current_date\n", Files.readString(file("DWGM_int111_v5.gascsv")));
    // A missing input file makes the tool exit 1.
    assertEquals(1, run("au.com.dranedex.Pdr.Batcher.AppPdrBatcherTransformTest", "-i", "missing.csv", "-t", "NEMCSV_TO_JSON"));
  }

  /** The service host stand-in runs the service until the process is asked to stop */
  @Test
  void runsAsAServiceUntilStopped() throws Exception
  {
    // The service runs from its own folder, apart from the shared batcher.
    Path dir = Files.createDirectories(work.resolve("service"));
    Properties p = new Properties();
    // A minimal settings file of its own: one local thread with polling interval 1 that moves
    // files from in to out.
    p.setProperty("batcher_data_sources", "local");
    p.setProperty("batcher_threads", "1");
    p.setProperty("batcher_polling_interval", "1");
    p.setProperty("batcher_thread_1_source_data_source", "local");
    p.setProperty("batcher_thread_1_source_dir", "in");
    p.setProperty("batcher_thread_1_target_data_sources", "local");
    p.setProperty("batcher_thread_1_target_dir", "out");
    p.setProperty("batcher_thread_1_temp_dir", "tmp");
    try (FileOutputStream out = new FileOutputStream(dir.resolve("batcher_app.properties").toFile()))
    {
      p.store(out, null);
    }
    Files.createDirectories(dir.resolve("in"));
    Files.createDirectories(dir.resolve("out"));
    Files.writeString(dir.resolve("in/f.txt"), "f");
    // The service class is given to the winrun4j AbstractService main class as its argument.
    Process service = launch(dir, "org.boris.winrun4j.AbstractService", "au.com.dranedex.Pdr.Batcher.AppPdrBatcherService");
    try
    {
      await("service cycle", () -> Files.exists(dir.resolve("out/f.txt")));
      // destroy requests a normal end; the service must then exit within 60 s, with the source
      // file gone from in.
      service.destroy();
      assertTrue(service.waitFor(60, TimeUnit.SECONDS));
      assertFalse(Files.exists(dir.resolve("in/f.txt")));
    }
    finally
    {
      // Ends the process forcibly if it is still running when the test leaves.
      service.destroyForcibly();
    }
  }
}
