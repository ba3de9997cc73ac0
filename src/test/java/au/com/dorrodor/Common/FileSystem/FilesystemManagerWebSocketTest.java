/*
 * Checks that messages from a WEBSOCKET event source named wsfeed reach only the listener whose
 * binding matches, and that acknowledging them empties that listener's queue. The server runs as a
 * node process. It prints its port, then a line once the client connects. Lines written to its
 * standard input become messages. The test reads and writes through the process's pipes, and the
 * AfterEach hook stops the manager and then destroys the process.
 */
package au.com.dorrodor.Common.FileSystem;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * WEBSOCKET event source "wsfeed" against a server of the ws package (src/test/resources/ws_events.js)
 * started with node on a free port.
 */
class FilesystemManagerWebSocketTest
{
  /**
   * The handle is kept so that the AfterEach hook can end the node process.
   */
  private Process itsServer;

  @AfterEach
  void stop()
  {
    FilesystemManager.getInstance().stop();
    // The process is null if the test failed before starting it.
    if (itsServer != null)
      itsServer.destroy();
  }

  @Test
  void webSocketMessagesReachTheListenersTheirBindingsAcceptAndAreAcknowledged() throws Exception
  {
    // The argument 0 asks the server for a free port, and merging stderr means any error text
    // appears on the stream read below.
    itsServer = new ProcessBuilder("node", "src/test/resources/ws_events.js", "0").redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(itsServer.getInputStream()));
    // The first line reads "listening <port>", and the port is what remains after the prefix is
    // removed.
    String port = out.readLine().replace("listening ", "");

    Properties p = new Properties();
    p.setProperty("events_event_sources", "wsfeed");
    p.setProperty("events_wsfeed_provider", "WEBSOCKET");
    p.setProperty("events_wsfeed_notification_url", "ws://127.0.0.1:" + port + "/events");
    p.setProperty("events_wsfeed_auth_provider", "NONE");
    // The meter binding tests Participant, a field the message itself lacks, so it can match only
    // if this header value reaches the event's parameters.
    p.setProperty("events_wsfeed_header_values", "Participant:P1");
    FilesystemManager fsMgr = FilesystemManager.getInstance();
    fsMgr.configure("eventstest", "1.0", "events", p);
    fsMgr.start();
    FilesystemManagerAMQPTest.Listener meter = new FilesystemManagerAMQPTest.Listener("meter", "messageType == 'MTRD' && Participant == 'P1'", "wsfeed");
    FilesystemManagerAMQPTest.Listener price = new FilesystemManagerAMQPTest.Listener("price", "messageType == 'PRICE'", "wsfeed");
    fsMgr.registerListener(meter);
    fsMgr.registerListener(price);
    fsMgr.startEventNotificationProviders();
    // Waiting for the server's line showing participant P1 makes sure the client has connected
    // with its header before any message is sent.
    assertTrue(out.readLine().contains("\"participant\":\"P1\""));

    // Autoflush makes each println reach the process at once.
    PrintWriter in = new PrintWriter(itsServer.getOutputStream(), true);
    // Inside messageDetails, eventId becomes the event id and the other fields, such as docId and
    // messageType, become parameters for the bindings.
    in.println("{\"messageDetails\":{\"eventId\":\"E1\",\"docId\":\"D1\",\"messageType\":\"MTRD\",\"eventDate\":\"2024-05-01T10:00:00.000Z\"}}");
    assertTrue(meter.itsNotified.await(10, TimeUnit.SECONDS));
    // The price binding wants PRICE, and this message is MTRD, so its latch is untouched.
    assertEquals(1, price.itsNotified.getCount());
    assertTrue(fsMgr.getNewFileEvents(price.getEventConsumerId()).isEmpty());

    List<fsEventData> events = fsMgr.getNewFileEvents(meter.getEventConsumerId());
    assertEquals(1, events.size());
    assertEquals("E1", events.get(0).getEventId());
    assertEquals("D1", events.get(0).getEventParameters().get("docId"));
    fsMgr.processedNewFileEvent(meter.getEventConsumerId(), events);
    assertTrue(fsMgr.getNewFileEvents(meter.getEventConsumerId()).isEmpty());
  }
}
