/*
 * Runs the monitor singleton on its own daemon thread with one managed runnable, one plain thread
 * and one check, waits until the runnable has been started again and the check reset, then reads
 * and formats the status report and stops the monitor.
 */
package au.com.dorrodor.Common.Threading;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The thread monitor restarts a managed thread that died, runs the checks and reports their status.
 */
class threadMonitorTest {

    /** A check that has timed out once the test lets it */
    static class Check implements threadMonitorCheckInt {
        /**
         * The test sets this five seconds in the past, beyond the one second business cycle, so
         * the monitor resets the check.
         */
        volatile Date itsTimestamp = new Date();
        final AtomicInteger itsResets = new AtomicInteger();

        public threadMonitorStatusItem getStatusReport() {
            threadMonitorStatusItem item = new threadMonitorStatusItem("Worker");
            item.addItem("Resets", itsResets.get());
            return item;
        }
        public boolean getCheckIsAvailable() { return true; }
        public int getCheckBusinessCycleSeconds() { return 1; }
        public Date getCheckTimestamp() { return itsTimestamp; }
        public boolean getCheckIsFatal() { return true; }
        public String getCheckDescription() { return "worker"; }
        /**
         * Refreshing the timestamp ends the time out, so the test expects exactly one reset.
         */
        public void resetThread() { itsResets.incrementAndGet(); itsTimestamp = new Date(); }
    }

    @Test
    void restartsDeadManagedThreadAndReportsStatus() throws Exception {
        threadMonitor tm = threadMonitor.getInstance();
        AtomicInteger runs = new AtomicInteger();
        // dies at once on its first run, stays alive on the next
        tm.addThreadManaged(() -> {
            // The second run sleeps so the restarted thread stays alive and the run count stops at
            // two.
            if (runs.incrementAndGet() > 1) {
                try { Thread.sleep(60000); } catch (InterruptedException e) { }
            }
        }, "test_worker", true);

        Thread watched = new Thread(() -> { }, "test_watched");
        watched.start();
        tm.addThread(watched);

        Check check = new Check();
        check.itsTimestamp = new Date(System.currentTimeMillis() - 5000);
        tm.addCheck(check);

        Thread monitor = new Thread(tm, "thread_check");
        monitor.setDaemon(true);
        monitor.start();
        // Polls for at most about ten seconds, 100 times 100 ms.
        for (int i = 0; i < 100 && (runs.get() < 2 || check.itsResets.get() < 1); i++) {
            Thread.sleep(100);
        }
        assertEquals(2, runs.get(), "the dead thread is started again");
        assertEquals(1, check.itsResets.get(), "a fatal check that timed out is reset");

        threadMonitorStatusItem status = tm.getStatus();
        assertEquals("Status Report", status.getName());
        // The check's report is expected as the last item of the top-level list.
        threadMonitorStatusItem worker = status.getStatusList().get(status.getStatusList().size() - 1);
        assertEquals("Worker", worker.getName());
        assertEquals("1", worker.getStatusList().get(0).getValue());
        assertNull(worker.getStatusList().get(0).getStatusList(), "a value item has no children");

        String report = tm.formatStatusReport(status);
        // The check's value line is indented by two tabs.
        assertTrue(report.contains("\t\tResets"), report);

        tm.stop();
        assertFalse(tm.getIsRunning());
        tm.wakeUpThreads();
    }
}
