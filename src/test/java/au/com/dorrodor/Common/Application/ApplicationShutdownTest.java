/*
 * Runs the sample application as a child JVM in each test, waits until a signed request answers,
 * then stops it with Process.destroy and checks the exit code and log. Each run writes a fresh key
 * file and puts the temporary directory first on the class path. The child's output goes to
 * out.log, which the tests search for shutdown messages.
 */
package au.com.dorrodor.Common.Application;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The test application in a process of its own: a new HMAC key posted to /api/web/hmackey replaces
 * the key file's, and SIGTERM stops the application through registerWithShutdown, with the JVM's
 * shutdown hook or with the signal handler of the shutdownSignal property.
 */
class ApplicationShutdownTest {

    static final String URL = "http://localhost:18503";
    static final String OLD_KEY = "00112233445566778899AABBCCDDEEFF";
    static final String NEW_KEY = "FFEEDDCCBBAA99887766554433221100";

    @TempDir
    Path dir;

    private Process start(String... theJvmOptions) throws Exception {
        Files.write(dir.resolve("pdr_key.properties"), List.of("hmac=" + OLD_KEY, "hash=E3C7B9F6B70D23BB7E5E95E889F105AC"));
        // The temporary directory comes ahead of the test class path, so files written there
        // precede any of the same name.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                dir + File.pathSeparator + System.getProperty("java.class.path")));
        cmd.addAll(List.of(theJvmOptions));
        cmd.addAll(List.of(SampleApp.class.getName(), "sample_app_signal.properties"));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
        // Up to 300 tries 100 ms apart, about 30 seconds; a refused connection only means the
        // server is not listening yet.
        for (int i = 0; i < 300; i++) {
            try {
                if (HttpCall.get(URL + "/api/app/about", OLD_KEY).code == 200) {
                    return p;
                }
            } catch (ConnectException e) {
                // not yet listening
            }
            Thread.sleep(100);
        }
        p.destroyForcibly();
        fail("the application did not start: " + Files.readString(dir.resolve("out.log")));
        return null;
    }

    private String stop(Process p) throws Exception {
        // destroy sends SIGTERM on Unix-like systems, and the expected exit code 143 is 128 plus
        // signal 15.
        p.destroy();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(143, p.exitValue());
        // A refused connection shows the web server is gone, whichever key is used.
        assertThrows(ConnectException.class, () -> HttpCall.get(URL + "/api/app/about", NEW_KEY));
        return Files.readString(dir.resolve("out.log"), StandardCharsets.UTF_8);
    }

    @Test
    void updatesTheHmacKeyAndStopsOnSigtermWithTheShutdownHook() throws Exception {
        Process p = start();
        HttpCall r = HttpCall.post(URL + "/api/web/hmackey", NEW_KEY, OLD_KEY);
        assertEquals(200, r.code, r.body);
        assertEquals("Successfully updated HMAC key to [" + NEW_KEY + "]", r.body);
        Properties keys = new Properties();
        try (var in = Files.newInputStream(dir.resolve("pdr_key.properties"))) {
            keys.load(in);
        }
        assertEquals(NEW_KEY, keys.getProperty("hmac"));
        assertEquals(401, HttpCall.get(URL + "/api/app/about", OLD_KEY).code);
        assertEquals(200, HttpCall.get(URL + "/api/app/about", NEW_KEY).code);

        String out = stop(p);
        // The web server stops before the application is finalised.
        assertTrue(out.contains("Stopping web server") && out.indexOf("Stopping web server") < out.indexOf("sampleApp finalised")
                && out.contains("sampleApp stopped"), out);
    }

    @Test
    void stopsOnTheSignalOfTheShutdownSignalProperty() throws Exception {
        // The JVM option goes before the main class, so it becomes a system property of the child.
        String out = stop(start("-DshutdownSignal=TERM"));
        assertTrue(out.contains("Detected signal [TERM] with number [15]") && out.contains("sampleApp stopped"), out);
    }
}
