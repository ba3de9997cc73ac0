/*
 * Starts a local HTTP server that records each request, then checks that the client sends its
 * headers and each authentication scheme, compresses gzip bodies, returns error statuses as
 * responses, and trusts an HTTPS server only through its own keystore. The handler keeps the last
 * exchange and decoded body in static fields, so every assertion reads them straight after its own
 * request.
 */
package au.com.dorrodor.Common.Web;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Certificate.CertificateManager;
import au.com.dorrodor.Common.Certificate.CertificateStoreConfig;
import au.com.dorrodor.Common.Certificate.CertificateUtilities;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebClientTest
{
  static HttpServer server;
  static String base;
  static HttpExchange last;
  static String lastBody;

  /** Answers 200 "ok METHOD", or 500 "broken" on /fail, remembering the request. */
  static void handle(HttpExchange theExchange) throws java.io.IOException
  {
    InputStream in = theExchange.getRequestBody();
    // A gzip request body is unpacked so lastBody holds the text the client was given.
    if ("gzip".equals(theExchange.getRequestHeaders().getFirst("Content-Encoding")))
      in = new GZIPInputStream(in);
    lastBody = new String(in.readAllBytes(), StandardCharsets.UTF_8);
    last = theExchange;
    boolean fail = theExchange.getRequestURI().getPath().equals("/fail");
    byte[] out = (fail ? "broken" : "ok " + theExchange.getRequestMethod()).getBytes(StandardCharsets.UTF_8);
    theExchange.sendResponseHeaders(fail ? 500 : 200, out.length);
    theExchange.getResponseBody().write(out);
    theExchange.close();
  }

  @BeforeAll
  static void start() throws Exception
  {
    // Port 0 lets the system choose a free port, which is read back into base.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", WebClientTest::handle);
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterAll
  static void stop()
  {
    server.stop(0);
  }

  static String header(String theName)
  {
    return last.getRequestHeaders().getFirst(theName);
  }

  @Test
  void eachAuthenticationTypeReachesTheServer() throws Exception
  {
    WebClient client = new WebClient().setTimeoutConnectionSecs(5).setTimeoutTransferSecs(5).setAuthProvider(new WebClientAuthNone());
    WebHttpResponse r = client.doGet(base + "/a?x=1", Map.of("X-Custom", "v"));
    assertEquals(200, r.ReturnCode);
    assertEquals("ok GET", r.Body);
    assertEquals("v", header("X-Custom"));
    assertNull(header("Authorization"));

    client.setAuthProvider(new WebClientAuthBasic().setBasicAuthCredentials("user", "pw"));
    client.doGet(base + "/a", null);
    // Basic authentication sends Base64 of user:pw.
    assertEquals("Basic " + Base64.getEncoder().encodeToString("user:pw".getBytes()), header("Authorization"));

    client.setAuthProvider(new WebClientAuthAPIKey().setAPIKey("key", "k1"));
    client.doGet(base + "/a?x=1", null);
    // The API key is added as a query parameter, after any existing query with & or as the whole
    // query.
    assertEquals("x=1&key=k1", last.getRequestURI().getQuery());
    client.doGet(base + "/a", null);
    assertEquals("key=k1", last.getRequestURI().getQuery());

    client.setAuthProvider(new WebClientAuthHMAC().setAPIKey("0123456789ABCDEF"));
    UUID uuid = UUID.randomUUID();
    // The fixed UUID comes back as the X-UUID header.
    client.setUUID(uuid);
    r = client.doPost(base + "/api/x?p=1", null, WebContent.MediaType.APPLICATION_JSON, "{\"a\":1}");
    assertEquals("ok POST", r.Body);
    assertEquals("{\"a\":1}", lastBody);
    assertEquals("APPLICATION/JSON", header("Content-Type"));
    assertEquals(uuid.toString(), header("X-UUID"));
    long ts = Long.parseLong(header("X-TIMESTAMP"));
    // The signature covers the key, the full URL with its query, the body and the timestamp, so
    // recomputing it from the sent X-TIMESTAMP must give the same Authorization value.
    assertEquals("HMAC " + WebHelper.signRequest("0123456789ABCDEF", new URL(base + "/api/x?p=1"), "{\"a\":1}", ts), header("Authorization"));
  }

  @Test
  void gzipBodiesAndErrorResponses() throws Exception
  {
    WebClient client = new WebClient().setAuthProvider(new WebClientAuthNone());
    // With a gzip Content-Encoding header the client compresses the body, and the handler unpacks
    // it.
    WebHttpResponse r = client.doPost(base + "/z", Map.of("Content-Encoding", "gzip"), WebContent.MediaType.TEXT_PLAIN, "packed text");
    assertEquals(200, r.ReturnCode);
    assertEquals("packed text", lastBody);

    r = client.doGet(base + "/fail", null);
    // A 500 status comes back as a response, not an exception.
    assertEquals(500, r.ReturnCode);
    assertEquals("broken", r.Body);

    // An encoding the client cannot apply, and a refused connection, both throw
    // ApplicationException.
    assertThrows(ApplicationException.class, () -> client.doPost(base + "/z", Map.of("Content-Encoding", "br"), WebContent.MediaType.TEXT_PLAIN, "x"));
    assertThrows(ApplicationException.class, () -> new WebClient().setAuthProvider(new WebClientAuthNone()).doGet("http://127.0.0.1:1/", null));
  }

  @Test
  void httpsTrustsTheCertificatesOfTheClientKeystore(@TempDir Path theDir) throws Exception
  {
    CertificateStoreConfig store = new CertificateStoreConfig();
    store.KeyStoreFile = theDir.resolve("client.p12").toString();
    CertificateManager manager = CertificateManager.getInstance();
    manager.setCertStoreConfig(store);
    manager.createCertificate("local", 2, "SAN=ip:127.0.0.1,dns:localhost");

    CertificateUtilities serverStore = new CertificateUtilities();
    serverStore.setCertStoreConfig(store);
    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The server presents that certificate from an SSL context built on the same store.
    https.setHttpsConfigurator(new HttpsConfigurator(serverStore.getSslContext()));
    https.createContext("/", WebClientTest::handle);
    https.start();
    try
    {
      String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/s";
      WebClient client = new WebClient().setTimeoutConnectionSecs(5).setTimeoutTransferSecs(5).setAuthProvider(new WebClientAuthNone());
      // Through the default SSL context the certificate is not trusted; with it turned off the
      // client uses the keystore and the request succeeds.
      assertThrows(ApplicationException.class, () -> client.doGet(url, null));
      assertEquals("ok GET", client.setUseDefaultSSLContext(false).doGet(url, null).Body);
    }
    finally
    {
      https.stop(0);
    }
  }
}
