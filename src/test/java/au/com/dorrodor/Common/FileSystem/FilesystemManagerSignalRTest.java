/*
 * Checks that events arriving from a SIGNALR event source named hubfeed reach only the listener
 * whose binding expression matches, and that acknowledged events leave that listener's queue. A
 * SignalRHub on a free port feeds the source. The Listener class is taken from
 * FilesystemManagerAMQPTest, and each listener counts down its itsNotified latch when notified.
 * The order is: configure and start the manager, register the listeners, then start the event
 * notification providers.
 */
package au.com.dorrodor.Common.FileSystem;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.SignalRHub;

/**
 * SIGNALR event source "hubfeed" against the stand-in hub (stubs/standin/SignalRHub) on a free port.
 */
class FilesystemManagerSignalRTest
{
  /**
   * The hub is kept so that the AfterEach hook can close it after the manager has stopped.
   */
  private SignalRHub itsHub;

  @AfterEach
  void stop() throws Exception
  {
    FilesystemManager.getInstance().stop();
    // The event source does not wait for the client's stop (its DELETE to the hub).
    Thread.sleep(1000);
    // The hub is null if the test failed before creating it.
    if (itsHub != null)
      itsHub.close();
  }

  @Test
  void hubEventsReachTheListenersTheirBindingsAcceptAndAreAcknowledged() throws Exception
  {
    // Port 0 binds a free port, and getPort reports the port actually bound.
    itsHub = (SignalRHub) new SignalRHub(0, "/events").start();
    Properties p = new Properties();
    p.setProperty("events_event_sources", "hubfeed");
    p.setProperty("events_hubfeed_provider", "SIGNALR");
    p.setProperty("events_hubfeed_notification_url", "http://127.0.0.1:" + itsHub.getPort() + "/events");
    p.setProperty("events_hubfeed_susbcribed_events", "NewFile,NewPrice");
    FilesystemManager fsMgr = FilesystemManager.getInstance();
    fsMgr.configure("eventstest", "1.0", "events", p);
    fsMgr.start();
    // The two bindings differ only in the filename they accept, a.csv or b.csv.
    FilesystemManagerAMQPTest.Listener file = new FilesystemManagerAMQPTest.Listener("file", "filename == 'a.csv'", "hubfeed");
    FilesystemManagerAMQPTest.Listener other = new FilesystemManagerAMQPTest.Listener("other", "filename == 'b.csv'", "hubfeed");
    fsMgr.registerListener(file);
    fsMgr.registerListener(other);
    fsMgr.startEventNotificationProviders();

    // The hub keeps an event only for connections that have done their handshake.
    for (int i = 0; i < 100 && itsHub.send("NewFile", "{\"filename\":\"a.csv\",\"size\":3}") == 0; i++)
      Thread.sleep(100);
    assertTrue(file.itsNotified.await(10, TimeUnit.SECONDS));
    // The count is still 1, so the b.csv listener was never notified.
    assertEquals(1, other.itsNotified.getCount());
    assertTrue(fsMgr.getNewFileEvents(other.getEventConsumerId()).isEmpty());

    List<fsEventData> events = fsMgr.getNewFileEvents(file.getEventConsumerId());
    assertEquals(1, events.size());
    assertEquals("NewFile", events.get(0).getEventId());
    // The JSON number 3 comes back as the string "3" among the event parameters.
    assertEquals("3", events.get(0).getEventParameters().get("size"));
    // Acknowledging the events removes them, so the next fetch for this consumer is empty.
    fsMgr.processedNewFileEvent(file.getEventConsumerId(), events);
    assertTrue(fsMgr.getNewFileEvents(file.getEventConsumerId()).isEmpty());
  }
}
