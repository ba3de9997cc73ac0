/*
 * Checks directory sign-in end to end. First it rebuilds the ad_signin database, with user, role
 * and grant tables that hold only the active user ADUSER. It then starts a directory server on
 * port 19620 that accepts one principal and password. Next it starts the application with the
 * database, web server and authentication manager, and posts JSON credentials to
 * /api/authentication on port 19621. The right password must give 200 and a hexadecimal
 * SessionKey, and a wrong one must give 500.
 */
package au.com.dorrodor.Common.Authentication;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Application.AppConfiguration;
import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Application.HttpCall;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.ActiveDirectoryStandIn;

/**
 * An application started from ad_signin.xml, whose users sign in with the password that the directory
 * of the domain 127.0.0.1:19620 (the Active Directory stand-in) checks.
 */
class IdentityProviderADTest {

    @Test
    void signsInWithThePasswordThatTheDirectoryAccepts() throws Exception {
        // The database is dropped and recreated, so rows from earlier runs cannot affect sign-in.
        // The user row is stored as ADUSER while aduser is posted, so the success case needs the
        // name to match regardless of case.
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", ""); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS ad_signin");
            s.execute("CREATE DATABASE ad_signin");
            s.execute("CREATE TABLE ad_signin.PDR_MONITOR_USERS (User_Id VARCHAR(50) PRIMARY KEY, Is_Active INT)");
            s.execute("CREATE TABLE ad_signin.PDR_MONITOR_ROLES (Role_Id VARCHAR(50) PRIMARY KEY, Is_Active INT)");
            s.execute("CREATE TABLE ad_signin.PDR_MONITOR_USER_GRANTS (User_Id VARCHAR(50), Role_Id VARCHAR(50), Is_Active INT)");
            s.execute("INSERT INTO ad_signin.PDR_MONITOR_USERS VALUES ('ADUSER', 1)");
        }
        // The directory knows the user as name@domain, with the domain being the directory's own
        // address. Closing the directory in try-with-resources happens only after the application
        // has shut down.
        try (ActiveDirectoryStandIn directory = new ActiveDirectoryStandIn(19620, Map.of("aduser@127.0.0.1:19620", "ad#pw")).start()) {
            ApplicationManager am = ApplicationManager.getInstance();
            am.init("adtest", "1.0", IdentityProviderADTest.class, "ad_signin.xml", AppConfiguration.class, null,
                    am.buildStartOptions().startDatabase().startWebServer().startAuthenticationManager());
            try {
                // A null key sends the request unsigned, so signing in needs no HMAC header.
                HttpCall r = HttpCall.post("http://127.0.0.1:19621/api/authentication", "{\"Username\":\"aduser\",\"Password\":\"ad#pw\"}", null);
                assertEquals(200, r.code, r.body);
                assertTrue(r.body.matches(".*\"SessionKey\":\"[0-9A-F]+\".*"), r.body);
                r = HttpCall.post("http://127.0.0.1:19621/api/authentication", "{\"Username\":\"aduser\",\"Password\":\"ad#other\"}", null);
                assertEquals(500, r.code, r.body);
            } finally {
                // Shutdown runs in finally, so a failed assertion still stops the application
                // before the directory closes.
                am.shutdown();
            }
        }
    }
}
