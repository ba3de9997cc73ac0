package au.com.dorrodor.Common.FileSystem;

import static org.junit.jupiter.api.Assertions.*;

import com.rabbitmq.client.Channel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * AMQP data source "rabbit" on the RabbitMQ of this machine: queues fs_files and fs_events, the
 * latter bound to fanout exchange fs_exchange and consumed as event source.
 */
class FilesystemManagerAMQPTest
{
  @TempDir
  Path tmp;

  /** Minutes the pool's connection lives before resetPool rebuilds it */
  private String itsPoolTimeout = "10";

  /** A consumer of new file events from rabbit, or another event source, with an optional JEXL binding */
  static class Listener implements fsEventListenerInt
  {
    final String itsId;
    final String itsBinding;
    final String itsEventSource;
    final CountDownLatch itsNotified = new CountDownLatch(1);

    Listener(String theId, String theBinding)
    {
      this(theId, theBinding, "rabbit");
    }

    Listener(String theId, String theBinding, String theEventSource)
    {
      itsId = theId;
      itsBinding = theBinding;
      itsEventSource = theEventSource;
    }

    public String getDataSourceId() { return itsId; }
    public void notifyNewFileEvent() { itsNotified.countDown(); }
    public String getEventConsumerId() { return itsId + "_consumer"; }
    public boolean getDataSourceIsEventBased() { return true; }
    public String getEventDataSource() { return itsEventSource; }
    public String getEventDataSourceBinding() { return itsBinding; }
  }

  private FilesystemManager start(String theEventSources) throws Exception
  {
    Properties p = new Properties();
    p.setProperty("fs_data_sources", "rabbit");
    p.setProperty("fs_rabbit_mode", "AMQP");
    p.setProperty("fs_rabbit_amqp_uri", "amqp://guest:guest@127.0.0.1:5672");
    p.setProperty("fs_rabbit_amqp_ssl", "false");
    p.setProperty("fs_rabbit_amqp_pool_timeout", itsPoolTimeout);
    p.setProperty("fs_rabbit_amqp_exchanges", "fs_exchange");
    p.setProperty("fs_rabbit_amqp_queues", "fs_files,fs_events,fs_limited");
    p.setProperty("fs_rabbit_amqp_queue_fs_limited_arguements", "x-max-length=100");
    p.setProperty("fs_rabbit_amqp_queue_fs_events_bind_exchange", "fs_exchange");
    if (theEventSources != null)
    {
      p.setProperty("fs_event_sources", theEventSources);
      p.setProperty("fs_rabbit_provider", "AMQP");
      p.setProperty("fs_rabbit_queue_name", "fs_events");
    }
    FilesystemManager fsMgr = FilesystemManager.getInstance();
    fsMgr.configure("fstest", "1.0", "fs", p);
    fsMgr.start();
    return fsMgr;
  }

  @AfterEach
  void stop()
  {
    FilesystemManager.getInstance().stop();
  }

  @Test
  void amqpDataSourcePutsListsGetsAndAcknowledges() throws Exception
  {
    FilesystemManager fsMgr = start(null);
    fsConnectionFactoryInt factory = fsMgr.getDataSourceFactory("AMQP");
    fsConnectionAMQP conn = (fsConnectionAMQP) factory.getConnection("rabbit");
    conn.getChannel().queuePurge("fs_files");
    File local = tmp.resolve("a.xml").toFile();
    Files.writeString(local.toPath(), "<a/>");
    conn.putFile(new fsFileInfo(local), "fs_files", true, null);
    conn.writeData("fs_files", "b.csv", "1,2".getBytes(), null, null);
    assertFalse(local.exists());

    fsConnectionFileFilter filter = new fsConnectionFileFilter()
    {
      @Override
      public boolean accept(fsFileInfo theFile)
      {
        return theFile.getFilename().endsWith(".xml");
      }
    };
    Map<String, fsFileInfo> listing = conn.listFiles("fs_files", filter, null);
    assertEquals(1, listing.size());
    fsFileInfo message = listing.get("a.xml");
    fsFileInfo copy = conn.getFile(message, tmp.toString());
    assertEquals("<a/>", Files.readString(Path.of(copy.getPath())));
    conn.deleteFile(message);
    factory.freeConnection(conn);

    conn = (fsConnectionAMQP) factory.getConnection("rabbit");
    assertEquals("b.csv", String.join(",", conn.listFiles("fs_files", null, null).keySet()));
    assertEquals(0, conn.getChannel().queueDeclarePassive("fs_files").getMessageCount());
    // declared with a numeric queue argument
    assertEquals(0, conn.getChannel().queueDeclarePassive("fs_limited").getMessageCount());
    conn.getChannel().queuePurge("fs_files");
    factory.freeConnection(conn);
  }

  @Test
  void aConnectionTakenBeforeThePoolIsRebuiltIsFreedAndClosed() throws Exception
  {
    itsPoolTimeout = "0";
    fsConnectionFactoryInt factory = start(null).getDataSourceFactory("AMQP");
    fsConnectionAMQP conn = (fsConnectionAMQP) factory.getConnection("rabbit");
    Thread.sleep(5);
    factory.resetPool("rabbit");
    factory.freeConnection(conn);
    assertFalse(conn.getChannel().isOpen());
    conn = (fsConnectionAMQP) factory.getConnection("rabbit");
    assertTrue(conn.getChannel().isOpen());
    factory.freeConnection(conn);
  }

  @Test
  void amqpDataSourceKeepsTheBytesOfABinaryFile() throws Exception
  {
    fsConnectionFactoryInt factory = start(null).getDataSourceFactory("AMQP");
    fsConnectionAMQP conn = (fsConnectionAMQP) factory.getConnection("rabbit");
    conn.getChannel().queuePurge("fs_files");
    byte[] zip = {0x50, 0x4b, 0x05, 0x06, 0, (byte) 0xff, (byte) 0x80, (byte) 0xc3};
    File local = tmp.resolve("a.zip").toFile();
    Files.write(local.toPath(), zip);
    conn.putFile(new fsFileInfo(local), "fs_files", true, null);
    fsFileInfo message = conn.listFiles("fs_files", null, null).get("a.zip");
    assertEquals(8L, message.getSize());
    assertArrayEquals(zip, Files.readAllBytes(Path.of(conn.getFile(message, tmp.toString()).getPath())));
    conn.deleteFile(message);
    factory.freeConnection(conn);
  }

  @Test
  void amqpEventsReachTheListenersTheirBindingsAccept() throws Exception
  {
    FilesystemManager fsMgr = start("rabbit");
    Listener csv = new Listener("csv", "filename == 'a.csv'");
    // a binding that gives no Boolean for this event rejects it, and the listeners after it still get it
    Listener unset = new Listener("unset", "priority");
    Listener xml = new Listener("xml", "filename == 'a.xml'");
    Listener all = new Listener("all", null);
    for (Listener l : List.of(csv, unset, xml, all))
      fsMgr.registerListener(l);
    fsConnectionAMQP conn = (fsConnectionAMQP) fsMgr.getDataSourceFactory("AMQP").getConnection("rabbit");
    Channel channel = conn.getChannel();
    channel.queuePurge("fs_events");
    fsMgr.startEventNotificationProviders();
    for (int i = 0; i < 100 && channel.consumerCount("fs_events") == 0; i++)
      Thread.sleep(100);

    conn.writeData("fs_exchange/", "a.csv", "1,2".getBytes(), null, null);
    assertTrue(csv.itsNotified.await(10, TimeUnit.SECONDS));
    assertTrue(all.itsNotified.await(10, TimeUnit.SECONDS));
    assertEquals(1, xml.itsNotified.getCount());
    assertEquals(1, unset.itsNotified.getCount());
    assertTrue(fsMgr.getNewFileEvents(xml.getEventConsumerId()).isEmpty());

    Map<String, fsFileInfo> events = conn.listFiles("fs_events", null, csv.getEventConsumerId());
    fsFileInfo event = events.get("a.csv");
    assertEquals("1,2", Files.readString(Path.of(conn.getFile(event, tmp.toString()).getPath())));
    conn.deleteFile(event);
    assertTrue(fsMgr.getNewFileEvents(csv.getEventConsumerId()).isEmpty());
    assertTrue(fsMgr.getNewFileEvents(all.getEventConsumerId()).isEmpty());
    fsMgr.getDataSourceFactory("AMQP").freeConnection(conn);
  }
}
