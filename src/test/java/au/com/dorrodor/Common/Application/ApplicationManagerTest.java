/*
 * Starts one shared instance of the sample application for all tests, with database, web server,
 * distributed messaging, file system monitor and file system manager, and calls it over HTTP on
 * port 18501. Setup creates the database and writes the static web files before init, so they
 * exist when the services start. A log listener gathers error messages that a later test waits on.
 * Most requests are HMAC-signed with the key read after init, and @AfterAll shuts the application
 * down once the class is done.
 */
package au.com.dorrodor.Common.Application;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Authentication.KeyManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.Files.FilesystemMonitor;
import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Logging.LogListenerInt;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Network.DistributedMessagingManager;
import au.com.dorrodor.Common.Web.WebAccessEnum;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthHMAC;
import au.com.dorrodor.Common.Web.WebHttpResponse;
import au.com.dorrodor.Common.Web.WebServer;
import au.com.dorrodor.Common.Web.WebServerConfig;
import au.com.dorrodor.Common.Web.WebServerConfigIPAddress;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The test application started from a properties file with a config prefix and every start option:
 * its services, its web API with HMAC-signed requests, and its static web content.
 */
class ApplicationManagerTest {

    static final String URL = "http://localhost:18501";
    /**
     * Holds error messages logged by any thread; a copy-on-write list lets the listener add while
     * a test reads.
     */
    static final List<String> errors = new CopyOnWriteArrayList<>();
    static String key;

    @BeforeAll
    static void start() throws Exception {
        // The database is created before init starts the database service, and a later test shows
        // that connections select it.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "")) {
            c.createStatement().execute("CREATE DATABASE IF NOT EXISTS sample_app");
        }
        Path www = Path.of("target/sample_www");
        Files.createDirectories(www);
        // The include line, leading spaces and all, is replaced by header.inc's content, as the
        // expected page in the static-file test shows.
        Files.writeString(www.resolve("index.html"), "<html>\n  <!-- #include pathtype=header.inc -->\n<p>sample index</p>\n</html>\n");
        Files.writeString(www.resolve("header.inc"), "<h1>sample header</h1>\n");
        Files.writeString(www.resolve("sample.css"), "p {}");

        // Only errors are kept, since the alert test job's message is looked for among them.
        Util_Logger.addListener(new LogListenerInt() {
            public void error(String theMessage) { errors.add(theMessage); }
            public void warning(String theMessage) { }
        });

        ApplicationManager am = ApplicationManager.getInstance();
        am.init("sample_app.properties", SampleApp.NAME, SampleApp.VERSION, "sampleapp", SampleApp.class, am.buildStartOptions().startDatabase()
                .startWebServer().startDistributedMessaging().startFileSystemMonitor().startFileSystemManager());
        am.register(new SampleApp());
        // Read after init and used to sign the requests below.
        key = KeyManager.getInstance().getHMACKey();
    }

    @AfterAll
    static void stop() {
        ApplicationManager.getInstance().shutdown();
    }

    private static WebHttpResponse get(String thePath) throws Exception {
        // Each call builds a fresh client that signs with the shared key.
        return new WebClient().setAuthProvider(new WebClientAuthHMAC().setAPIKey(key)).doGet(URL + thePath, null);
    }

    @Test
    void servesTheApplicationApis() throws Exception {
        WebHttpResponse r = get("/api/server/status");
        assertEquals(200, r.ReturnCode, r.Body);
        assertTrue(r.Body.contains("TotalPhysicalMemorySize"), r.Body);
        assertTrue(r.Body.contains("Storage"), r.Body);

        r = get("/api/app/status");
        assertTrue(r.Body.contains("Status Report") && r.Body.contains("sampleApp v1.0"), r.Body);

        r = get("/api/app/configuration");
        assertTrue(r.Body.contains("sampleapp_data_sources"), r.Body);
        // The configuration answer leaves out the secret password setting and the text
        // not-for-the-api.
        assertFalse(r.Body.contains("sampleapp_secret_password") || r.Body.contains("not-for-the-api"), r.Body);

        r = get("/api/app/about");
        assertTrue(r.Body.contains("\"Name\":\"sampleApp\"") && r.Body.contains("\"Version\":\"1.0\""), r.Body);

        // sort takes a comma-separated list of columns, and the reply is an HTML table rather than
        // JSON.
        r = get("/api/webservices?sort=Path,Method");
        assertTrue(r.Body.startsWith("<HTML>") && r.Body.contains("<TD>/api/app/about</TD><TD>GET</TD>"), r.Body);

        r = get("/api/database/status");
        assertEquals(200, r.ReturnCode, r.Body);
        assertTrue(r.Body.contains("Space"), r.Body);

        r = get("/api/filesystem");
        assertTrue(r.Body.contains("samplelocal"), r.Body);
        // samplelocal is the data source name listed just above, and its details contain LOCAL.
        r = get("/api/filesystem/samplelocal");
        assertTrue(r.Body.contains("\"Name\"") && r.Body.contains("LOCAL"), r.Body);
    }

    @Test
    void startsEachConfiguredService() throws Exception {
        try (Connection c = DbManager.getDbConnection(); ResultSet rs = c.createStatement().executeQuery("SELECT DATABASE()")) {
            assertTrue(rs.next());
            assertEquals("sample_app", rs.getString(1));
        }
        assertTrue(DistributedMessagingManager.getInstance().getAgent().getLifecycleService().isRunning());
        assertEquals("127.0.0.1", DistributedMessagingManager.getInstance().getAgent().getCluster().getLocalMember().getAddress().getHost());
        // One monitored path gives one status entry.
        assertEquals(1, FilesystemMonitor.getInstance().getStatus().size());
        // its path has no check interval, so it is checked on every call
        FilesystemMonitor.getInstance().doFreeSpaceCheck();
        FilesystemMonitor.getInstance().doFreeSpaceCheck();
        assertNotNull(FilesystemManager.getInstance().getDataSource("samplelocal"));
        // the distributed engine locks through Hazelcast's CP subsystem: a task added is held until deleted
        LockManager lm = LockManager.getInstance();
        // addTask answers true when it takes the lock and false when another thread holds it.
        assertTrue(lm.addTask("sample_file"));
        java.util.concurrent.Callable<Boolean> other = () -> lm.addTask("sample_file");
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newSingleThreadExecutor();
        // A single-thread pool runs every submitted task on the same second thread.
        assertFalse(pool.submit(other).get(), "another thread is refused");
        lm.deleteTask("sample_file");
        assertTrue(pool.submit(other).get(), "taken once deleted");
        // The pool thread holds the lock now, so it is released from that thread.
        pool.submit(() -> lm.deleteTask("sample_file")).get();
        // a lock whose thread died is freed by the thread monitor's cleanQueue
        Thread dead = new Thread(() -> lm.addTask("sample_dead"));
        dead.start();
        dead.join();
        // The dead thread never released its lock; cleanQueue frees the locks held by the given
        // thread.
        lm.cleanQueue(dead);
        assertTrue(pool.submit(() -> lm.addTask("sample_dead")).get(), "taken once its dead holder is cleaned");
        pool.submit(() -> lm.deleteTask("sample_dead")).get();
        pool.shutdown();
        // Polls up to 30 times at 100 ms, giving the scheduled job about three seconds to log its
        // message.
        for (int i = 0; i < 30 && !errors.contains("sample alert test"); i++) {
            Thread.sleep(100);
        }
        assertTrue(errors.contains("sample alert test"), "the alert test job runs: " + errors);
    }

    @Test
    void joinsTheClusterFromAHazelcastXmlFile() throws Exception {
        DistributedMessagingManager dmm = DistributedMessagingManager.getInstance();
        // The agent started by init, kept to compare against and to shut down afterwards.
        com.hazelcast.core.HazelcastInstance yaml = dmm.getAgent();
        Properties p = new Properties();
        p.setProperty("distributed_messaging_cluster_name", "sample_cluster");
        p.setProperty("distributed_messaging_config_file", "src/test/resources/sample_hazelcast.xml");
        // Reinitialising with a Hazelcast XML file and a cluster name starts a second member in
        // the same JVM.
        dmm.init(DistributedMessagingManager.loadConfigFromProperties(p));
        dmm.start();
        assertNotSame(yaml, dmm.getAgent());
        // The first agent sees two members, so the new member joined its cluster rather than
        // forming one of its own.
        assertEquals(2, yaml.getCluster().getMembers().size());
        // the XML member stays the application's agent
        yaml.shutdown();
    }

    @Test
    void acceptsSignedRequestsOnlyWithinTheTimeDrift() throws Exception {
        long now = System.currentTimeMillis();
        // A timestamp 20 seconds old passes while 40 seconds either way is refused, so the allowed
        // drift lies between the two.
        assertEquals(200, HttpCall.call("GET", URL + "/api/app/about", null, key, now - 20000, null).code);
        assertEquals(401, HttpCall.get(URL + "/api/app/about", null).code, "unsigned");
        assertEquals(401, HttpCall.call("GET", URL + "/api/app/about", null, key, now - 40000, null).code, "stale");
        assertEquals(401, HttpCall.call("GET", URL + "/api/app/about", null, key, now + 40000, null).code, "ahead");
        // The key with its first two characters replaced by 00.
        assertEquals(401, HttpCall.get(URL + "/api/app/about", "00" + key.substring(2)).code, "another key");
        // a signature is bound to its URL
        HttpCall.call("GET", URL + "/api/app/status", null, key, now, null);
        // The header carries a valid signature and timestamp made for /api/app/status but is sent
        // to /api/app/about; the URL differs, so the request is refused.
        assertEquals(401, HttpCall.call("GET", URL + "/api/app/about", null, null, now,
                java.util.Map.of("AUTHORIZATION", "HMAC " + au.com.dorrodor.Common.Web.WebHelper.signRequest(key,
                        new java.net.URL(URL + "/api/app/status"), null, now), "X-TIMESTAMP", Long.toString(now))).code);
        // the body is signed too: a signed body reaches the parameter check, which refuses a key that is no hex
        HttpCall r = HttpCall.post(URL + "/api/web/hmackey", "not-hex", key);
        assertEquals(400, r.code, r.body);
        // A posted body is checked as the parameter named _body.
        assertTrue(r.body.contains("Invalid hex key parameter [_body]"), r.body);
        // the catalogue is public
        assertEquals(200, HttpCall.get(URL + "/api/webservices", null).code);
    }

    @Test
    void answersParametersFailingValidationAndUnknownRequests() throws Exception {
        // samplelocal was accepted above, but the dot makes sample.local fail the source
        // parameter's check.
        HttpCall r = HttpCall.get(URL + "/api/filesystem/sample.local", key);
        assertEquals(400, r.code);
        assertTrue(r.body.contains("Invalid parameter [source] with value [sample.local]"), r.body);
        // A semicolon in sort fails validation, where the comma form passed.
        assertEquals(400, HttpCall.get(URL + "/api/webservices?sort=Path;Method", key).code);
        assertEquals(404, HttpCall.get(URL + "/api/sample/none", key).code);
        // The path exists only for GET, so PUT gets 405 instead of 404.
        assertEquals(405, HttpCall.call("PUT", URL + "/api/app/about", null, key, System.currentTimeMillis(), null).code);
        // the response headers of the settings are added to each response
        assertEquals("yes", HttpCall.get(URL + "/api/app/about", key).header("X-Sample"));
    }

    @Test
    void servesStaticFilesWithSSIAndRefreshesTheCache() throws Exception {
        HttpCall r = HttpCall.get(URL + "/", null);
        // The root path redirects to index.html.
        assertEquals(301, r.code);
        assertEquals(URL + "/index.html", r.header("Location"));

        r = HttpCall.get(URL + "/index.html", null);
        assertEquals(200, r.code);
        // Lines come back ending in CRLF, and the indented include comment is replaced by the
        // header line.
        assertEquals("<html>\r\n<h1>sample header</h1>\r\n<p>sample index</p>\r\n</html>\r\n", r.body);
        assertEquals("text/html", r.header("Content-Type"));
        assertEquals(404, HttpCall.get(URL + "/none.html", null).code);

        assertEquals("p {}", HttpCall.get(URL + "/sample.css", null).body);
        File css = new File("target/sample_www/sample.css");
        Files.writeString(css.toPath(), "p { color: red }");
        // The modification time is pushed two seconds ahead so it is later than that of the cached
        // copy, and the next request reads the new content.
        css.setLastModified(System.currentTimeMillis() + 2000);
        assertEquals("p { color: red }", HttpCall.get(URL + "/sample.css", null).body, "a changed file is read again");
    }

    @Test
    void appliesHostAllowAndDenyListsInOrder() throws Exception {
        Properties p = new Properties();
        // Three comma-separated items with one empty; the empty item yields no rule, so two allow
        // rules plus the one deny rule make three, with the deny last.
        p.setProperty("web_server_host_allow", "127.0.0.0/8,,10.1.1.*");
        p.setProperty("web_server_host_deny", "127.0.0.1");
        WebServerConfig parsed = WebServer.loadConfigFromProperties(p);
        assertEquals(3, parsed.Hosts.size());
        assertEquals(WebAccessEnum.DENY, parsed.Hosts.get(2).Access);

        List<WebServerConfigIPAddress> hosts = WebServer.getInstance().getConfig().Hosts;
        try {
            hosts.addAll(parsed.Hosts.subList(0, 2));
            assertEquals(200, HttpCall.get(URL + "/sample.css", null).code, "allowed");
            hosts.add(parsed.Hosts.get(2));
            assertEquals(403, HttpCall.get(URL + "/sample.css", null).code, "the last matching rule denies");
            hosts.remove(0);
            hosts.remove(1);
            assertEquals(403, HttpCall.get(URL + "/sample.css", null).code, "an address no rule allows");
        } finally {
            // Empties the list again so the other tests see a server with no host rules.
            hosts.clear();
        }
    }
}
