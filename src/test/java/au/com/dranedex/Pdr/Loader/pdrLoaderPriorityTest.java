package au.com.dranedex.Pdr.Loader;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Jobs.LockManager;

import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Priority rules of the loader's table locks (the in-process lock engine, as pdrLoader configures
 * it): a load of higher priority (lower number) asks the lower ones running to give way, and no
 * load of lower priority starts while a higher one runs.
 */
class pdrLoaderPriorityTest
{
  private static pdrLoaderTask task(String theTable, int thePriority) throws Exception
  {
    // The lock key is the table set just after, not the file name.
    pdrLoaderTask task = new pdrLoaderTask("loader/queue/PUBLIC_" + theTable + "_202401010005_1.CSV", false, true);
    task.setLockEntity(theTable);
    task.setPriority(thePriority);
    return task;
  }

  @Test
  void higherPriorityLoadsBumpLowerOnesAndLowerOnesWait() throws Exception
  {
    LockManager lm = LockManager.getInstance();
    // Empty properties give the default in-process lock engine; the instance is shared, so it is
    // configured again here.
    lm.configure(LockManager.loadConfigFromProperties(new Properties()));

    pdrLoaderTask backfill = task("PRICE", 5);
    pdrLoaderTask urgent = task("DISPATCH", 1);
    pdrLoaderTask later = task("BIDS", 9);
    assertTrue(lm.addTask(backfill.getLockEntity(), backfill));
    assertTrue(lm.addTask(urgent.getLockEntity(), urgent));
    assertTrue(backfill.getIsPriorityBumping(), "the lower priority load is asked to give way");
    assertFalse(urgent.getIsPriorityBumping());
    assertFalse(lm.addTask(later.getLockEntity(), later), "a lower priority load waits");
    // One load per table, whatever its priority.
    assertFalse(lm.addTask("PRICE", task("PRICE", 1)), "one load a table");

    // Both higher loads must end before priority 9 can start, and with nothing lower running it is
    // not asked to give way.
    lm.deleteTask(urgent.getLockEntity());
    lm.deleteTask(backfill.getLockEntity());
    assertTrue(lm.addTask(later.getLockEntity(), later));
    assertFalse(later.getIsPriorityBumping());
  }
}
