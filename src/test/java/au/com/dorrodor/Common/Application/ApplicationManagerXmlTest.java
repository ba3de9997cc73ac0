/*
 * Starts the sample application once from sample_app.xml bound to SampleAppConfiguration, with
 * database, HTTPS web server on 18502 and authentication manager. Setup first makes a self-signed
 * keystore and trusts it for this JVM's HTTPS clients. It then rebuilds the sample_auth database
 * with two users, two roles and their grants, so every run starts from the same passwords. Tests
 * log in to get session keys and send them as Bearer tokens. One test may change the reader's
 * password, so the session test first finds out which password is current.
 */
package au.com.dorrodor.Common.Application;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Authentication.KeyManager;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The test application started from an XML configuration bound to an AppConfiguration subclass:
 * an HTTPS web server and an authentication manager with its users in the database.
 */
class ApplicationManagerXmlTest {

    static final String URL = "https://localhost:18502";
    static SampleAppConfiguration config;

    @BeforeAll
    static void start() throws Exception {
        // the server's keystore, trusted by this test's client
        Path store = Path.of("target/sample_https.p12");
        // A fresh keystore each run, so keytool never meets an existing alias.
        Files.deleteIfExists(store);
        // CN and SAN both name localhost, the host in URL, so host name checks pass; the
        // certificate is valid for two days.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.toString(),
                "-storetype", "PKCS12", "-storepass", "samplesecret", "-alias", "sample", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-keyalg", "RSA", "-validity", "2").inheritIO().start();
        assertEquals(0, p.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            ks.load(in, "samplesecret".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, tmf.getTrustManagers(), null);
        // Every HttpsURLConnection opened afterwards in this JVM trusts only this keystore's
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());

        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", ""); Statement s = c.createStatement()) {
            // Dropped first because a test changes the reader's password, and each run must begin
            // from the stored hashes below.
            s.execute("DROP DATABASE IF EXISTS sample_auth");
            s.execute("CREATE DATABASE sample_auth");
            s.execute("CREATE TABLE sample_auth.PDR_MONITOR_USERS (User_Id VARCHAR(50) PRIMARY KEY, Password VARCHAR(100), Is_Active INT, "
                    + "CreationDate DATETIME, PasswordChangedDate DATETIME)");
            s.execute("CREATE TABLE sample_auth.PDR_MONITOR_ROLES (Role_Id VARCHAR(50) PRIMARY KEY, Is_Active INT)");
            s.execute("CREATE TABLE sample_auth.PDR_MONITOR_USER_GRANTS (User_Id VARCHAR(50), Role_Id VARCHAR(50), Is_Active INT, "
                    + "PRIMARY KEY (User_Id, Role_Id))");
            s.execute("INSERT INTO sample_auth.PDR_MONITOR_ROLES VALUES ('PDR_ADMIN', 1), ('SAMPLE_READ', 1)");
            // SAMPLEADMIN holds PDR_ADMIN and SAMPLEREADER holds SAMPLE_READ; the tests show the
            // admin role is needed for the user list.
            s.execute("INSERT INTO sample_auth.PDR_MONITOR_USER_GRANTS VALUES ('SAMPLEADMIN', 'PDR_ADMIN', 1), ('SAMPLEREADER', 'SAMPLE_READ', 1)");
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO sample_auth.PDR_MONITOR_USERS VALUES (?, ?, 1, NOW(), NOW())")) {
                for (String[] user : new String[][] {{"SAMPLEADMIN", "admin#samplepw"}, {"SAMPLEREADER", "reader#samplepw"}}) {
                    ps.setString(1, user[0]);
                    // Passwords are stored hashed, the same way hash below computes them.
                    ps.setString(2, hash(user[1]));
                    ps.execute();
                }
            }
        }

        // Set before init so the binding picks it up; bindsTheXmlConfiguration expects it in
        // SampleSetting.
        System.setProperty("sample.setting", "from the system");
        ApplicationManager am = ApplicationManager.getInstance();
        // This init overload returns the bound configuration object, cast here to the subclass
        // named in its arguments.
        config = (SampleAppConfiguration) am.init(SampleApp.NAME, SampleApp.VERSION, SampleApp.class, "sample_app.xml", SampleAppConfiguration.class, null,
                am.buildStartOptions().startDatabase().startWebServer().startAuthenticationManager());
        am.register(new SampleApp());
    }

    @AfterAll
    static void stop() {
        ApplicationManager.getInstance().shutdown();
    }

    /** The password as IdentityProviderDB stores it: SHA-256 of the key bytes and the password */
    static String hash(String thePassword) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The fixed key bytes go into the digest before the password, and the result is lower-case
        // hex.
        md.update(HexFormat.of().parseHex("00112233445566778899AABBCCDDEEFF"));
        return HexFormat.of().formatHex(md.digest(thePassword.getBytes()));
    }

    static String login(String theUser, String thePassword) throws Exception {
        HttpCall r = HttpCall.post(URL + "/api/authentication", "{\"Username\":\"" + theUser + "\",\"Password\":\"" + thePassword + "\"}", null);
        assertEquals(200, r.code, r.body);
        // Keeps only the upper-case hex SessionKey from the JSON; if it is missing, the whole body
        // comes back.
        return r.body.replaceAll(".*\"SessionKey\":\"([0-9A-F]+)\".*", "$1");
    }

    static HttpCall call(String theMethod, String thePath, String theBody, String theSession) throws Exception {
        // Session calls are not HMAC-signed: they pass no key and timestamp 0, and add a Bearer
        // header only when a session is given.
        return HttpCall.call(theMethod, URL + thePath, theBody, null, 0, theSession == null ? null : Map.of("AUTHORIZATION", "Bearer " + theSession));
    }

    @Test
    void bindsTheXmlConfiguration() {
        assertEquals("from the system", config.SampleSetting);
        assertEquals(18502, config.WebServer.Port);
        assertEquals("sampleApp", config.AppName);
    }

    @Test
    void logsInListsUsersAndRolesAndUpdatesAPassword() throws Exception {
        // The user name is given in lower case though stored in upper case, and the login still
        // succeeds.
        String admin = login("sampleadmin", "admin#samplepw");
        HttpCall r = call("GET", "/api/authentication/users", null, admin);
        assertEquals(200, r.code, r.body);
        // The user list holds the reader but no password field.
        assertTrue(r.body.contains("\"User_Id\":\"SAMPLEREADER\"") && !r.body.contains("Password\""), r.body);
        r = call("GET", "/api/authentication/roles", null, admin);
        assertTrue(r.body.contains("\"Role_Id\":\"SAMPLE_READ\""), r.body);

        String reader = login("samplereader", "reader#samplepw");
        r = call("POST", "/api/authentication/passwordupdate",
                "{\"Username\":\"samplereader\",\"OldPassword\":\"reader#samplepw\",\"NewPassword\":\"reader#samplenew\"}", reader);
        assertEquals("Successfully updated password for user samplereader", r.body);
        // The old password now fails, and the server answers 500 rather than 401.
        assertEquals(500, HttpCall.post(URL + "/api/authentication", "{\"Username\":\"samplereader\",\"Password\":\"reader#samplepw\"}", null).code);
        assertNotNull(login("samplereader", "reader#samplenew"));
        r = call("POST", "/api/authentication/passwordupdate",
                "{\"Username\":\"samplereader\",\"OldPassword\":\"reader#samplenew\",\"NewPassword\":\"short\"}", reader);
        // Too short for the complexity rules, so the password stays reader#samplenew.
        assertEquals("Password update rejected, password does not meet complexity rules", r.body);
    }

    @Test
    void checksSessionsAndRolesOfEachRequest() throws Exception {
        // Test order is not fixed, so the current password is probed first.
        String reader = login("samplereader", readerPassword());
        assertEquals(401, call("GET", "/api/app/about", null, null).code, "no session");
        assertEquals(401, call("GET", "/api/app/about", null, "0123ABCD").code, "unknown session");
        // A READ without a context needs only a valid session, so the reader gets in.
        assertEquals(200, call("GET", "/api/app/about", null, reader).code, "a READ without context needs a session only");
        assertEquals(403, call("GET", "/api/authentication/users", null, reader).code, "admin only");
        assertEquals(403, call("POST", "/api/web/hmackey", "00", reader).code, "WRITE not granted");
        // The answer is the user id and its role, comma-separated and in upper case.
        assertEquals("SAMPLEREADER,SAMPLE_READ", call("GET", "/api/authorisation", null, reader).body);
        // requests signed with the web server key are accepted as well
        assertEquals(200, HttpCall.get(URL + "/api/authentication/users", KeyManager.getInstance().getHMACKey()).code);
    }

    /** The reader's password, whichever test ran first */
    private static String readerPassword() throws Exception {
        // A login attempt with the original password; a 200 means no password change has run yet.
        return HttpCall.post(URL + "/api/authentication", "{\"Username\":\"samplereader\",\"Password\":\"reader#samplepw\"}", null).code == 200
                ? "reader#samplepw" : "reader#samplenew";
    }
}
