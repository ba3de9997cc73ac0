/*
 * Registers two batcher handlers with the shared manager and drives them through the API control
 * job: one API thread whose cycles the test holds open, and one POLL thread that must be refused.
 * The lock named after the thread id decides whether a request starts a cycle or is skipped.
 */
package au.com.dranedex.Pdr.Batcher.API;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandler;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerConfig;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerManager;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WebAPIBatcherControlTest
{
  /** A thread whose cycle waits for the test, then fails or succeeds */
  static class GatedHandler extends pdrBatcherHandler
  {
    /**
     * started tells the test a cycle is running; release holds the cycle for up to ten seconds.
     */
    final CountDownLatch started = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    volatile boolean fail;

    GatedHandler(int theId, String theMode) throws Exception
    {
      super(config(theId, theMode));
    }

    static pdrBatcherHandlerConfig config(int theId, String theMode)
    {
      pdrBatcherHandlerConfig c = new pdrBatcherHandlerConfig();
      c.ThreadId = theId;
      c.SchedulingMode = theMode;
      // One second of fail wait, during which the lock is still held.
      c.FailWaitInterval = 1;
      return c;
    }

    @Override
    public void executeCycle() throws Exception
    {
      started.countDown();
      release.await(10, TimeUnit.SECONDS);
      if (fail)
        throw new Exception("cycle failed");
    }
  }

  private static String execute(int theThread) throws Exception
  {
    return new WebAPIBatcherControl().executeJob(Map.of("action", "execute", "thread_id", Integer.toString(theThread)));
  }

  private static void waitUnlocked(String theLock) throws Exception
  {
    // Retries for about ten seconds until the lock can be taken, then frees it, so the next
    // request finds it unlocked.
    for (int i = 0; i < 100 && !LockManager.getInstance().addTask(theLock); i++)
      Thread.sleep(100);
    LockManager.getInstance().deleteTask(theLock);
  }

  @Test
  void oneApiCycleAtATimeAndTheLockIsHeldThroughTheFailWait() throws Exception
  {
    GatedHandler api = new GatedHandler(901, "api");
    pdrBatcherHandlerManager.getInstance().registerHandler(api);
    pdrBatcherHandlerManager.getInstance().registerHandler(new GatedHandler(902, "POLL"));

    // The request returns as soon as the cycle is started, while the cycle itself still waits on
    // release.
    assertEquals("Successfully requested batcher thread 901 execution cycle", execute(901));
    assertTrue(api.started.await(5, TimeUnit.SECONDS));
    assertTrue(execute(901).startsWith("Skipping scheduled execution of batcher thread 901"));
    api.fail = true;
    api.release.countDown();
    Thread.sleep(300);
    // The failed cycle ended about 300 ms ago, inside its one second fail wait.
    assertTrue(execute(901).startsWith("Skipping"), "still locked during the 1 s fail wait");
    waitUnlocked("THREAD_901");
    assertTrue(execute(901).startsWith("Successfully"));

    Exception e = assertThrows(Exception.class, () -> execute(902));
    assertEquals("Cannot execute thread 902 via API control, schedule mode is POLL", e.getMessage());
    // An unknown id is answered with a message, while a POLL thread, a missing action or an
    // unknown action throw.
    assertEquals("Invalid thread ID [903] specified in API execution request", execute(903));
    assertThrows(Exception.class, () -> new WebAPIBatcherControl().executeJob(Map.of("thread_id", "901")));
    assertThrows(Exception.class, () -> new WebAPIBatcherControl().executeJob(Map.of("action", "stop", "thread_id", "901")));
  }
}
