/*
 * Runs the AppCertificateManager command in a new JVM inside a temporary folder, against that
 * folder's settings file. The test checks that a server certificate is created and recorded in the
 * settings, listed, exported, imported into the client store and removed again. -s and -c pick the
 * server or client store, -ap names the application and -d names the settings file. The keystore
 * files are named after the application, <app>.cert_server.pkcs12 and <app>.cert_trusted.pkcs12. A
 * settings file without web_server_port is refused a server store.
 */
package au.com.dorrodor.Common.Certificate;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AppCertificateManager on the keystores of a settings file, run as its README command: in the
 * settings file's folder, with that folder on the classpath.
 */
class AppCertificateManagerTest {

    @TempDir
    Path dir;

    private String run(String... theArgs) throws Exception {
        // The child uses the running JVM's java binary and puts "." first on its classpath, so the
        // folder's files are found as resources.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                "." + File.pathSeparator + System.getProperty("java.class.path"), AppCertificateManager.class.getName()));
        cmd.addAll(List.of(theArgs));
        // The working folder is the temporary folder, so relative file names resolve there.
        // Standard error is merged into the output.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot block on a full pipe.
        // Any non-zero exit fails with that output as the message.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    private List<String> aliases(String theStore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(dir.resolve(theStore).toFile())) {
            // The keystores that the tool creates open with this password.
            ks.load(in, "changeit".toCharArray());
        }
        return Collections.list(ks.aliases());
    }

    /**
     * The settings file is read again to see which keystore file the tool recorded in it.
     */
    private Properties settings() throws Exception {
        Properties p = new Properties();
        try (var in = Files.newInputStream(dir.resolve("certapp.properties"))) {
            p.load(in);
        }
        return p;
    }

    @Test
    void createsListsExportsImportsAndRemovesCertificates() throws Exception {
        Files.write(dir.resolve("certapp.properties"), List.of("web_server_port=18504", "instance_identifier=NODE1"));
        String[] app = {"-ap", "certapp", "-d", "certapp.properties"};

        // The server certificate's alias combines the application, instance identifier and port.
        run(concat(new String[] {"-s", "-cr", "-v", "30"}, app));
        assertEquals("certapp.cert_server.pkcs12", settings().getProperty("web_server_https_keystore_file"));
        List<String> server = aliases("certapp.cert_server.pkcs12");
        assertEquals(1, server.size());
        String alias = server.get(0);
        assertTrue(alias.startsWith("certapp_node1_18504_"), "PKCS12 keeps aliases in lower case: " + alias);

        assertTrue(run(concat(new String[] {"-s", "-l"}, app)).contains("Server certificate [" + alias + "]"));

        run(concat(new String[] {"-s", "-e", "certapp.cer", "-al", alias}, app));
        assertTrue(Files.size(dir.resolve("certapp.cer")) > 0);

        // Importing into the client store creates certapp.cert_trusted.pkcs12 and records it under
        // client_https_keystore_file.
        run(concat(new String[] {"-c", "-i", "certapp.cer", "-al", "trustedcert"}, app));
        assertEquals("certapp.cert_trusted.pkcs12", settings().getProperty("client_https_keystore_file"));
        assertEquals(List.of("trustedcert"), aliases("certapp.cert_trusted.pkcs12"));

        run(concat(new String[] {"-c", "-r", "trustedcert"}, app));
        // After removal the store file is still there but holds no aliases.
        assertEquals(List.of(), aliases("certapp.cert_trusted.pkcs12"));
    }

    @Test
    void refusesServerStoreOfAnApplicationWithoutWebServer() throws Exception {
        Files.write(dir.resolve("certapp.properties"), List.of("instance_identifier=NODE1"));
        // The refusal is reported in the output while the exit code is still 0, since run checks
        // for 0.
        String out = run("-s", "-l", "-ap", "certapp", "-d", "certapp.properties");
        assertTrue(out.contains("Application is not configured to support web services"), out);
    }

    @Test
    void importsIntoTheClientKeystoreOfAnApplicationsXml() throws Exception {
        Files.write(dir.resolve("certapp.properties"), List.of("web_server_port=18504", "instance_identifier=NODE1"));
        // The XML is copied from conf relative to the test's working folder, so -d can name it
        // within the temporary folder.
        Files.copy(Path.of("conf/pdrMonitor.xml"), dir.resolve("pdrMonitor.xml"));
        // The certificate to import is first created and exported from certapp's server store.
        run("-s", "-cr", "-v", "30", "-ap", "certapp", "-d", "certapp.properties");
        run("-s", "-e", "certapp.cer", "-al", aliases("certapp.cert_server.pkcs12").get(0), "-ap", "certapp", "-d", "certapp.properties");

        // the sections of pdrMonitor.xml that the base configuration does not know are passed over
        run("-c", "-i", "certapp.cer", "-al", "sourcecert", "-ap", "pdrMonitor", "-d", "pdrMonitor.xml");
        assertEquals(List.of("sourcecert"), aliases("pdrMonitor.cert_trusted.pkcs12"));
    }

    /**
     * Joins two arrays in order, so the command's options come before the application arguments.
     */
    private static String[] concat(String[] a, String[] b) {
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
