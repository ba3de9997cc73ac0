package au.com.dorrodor.Common.Jobs;

import com.hazelcast.cp.lock.FencedLock;

/**
 * A lock that LockEngineDistributed holds in the cluster for a task.
 */
class distributedLock
{
  String itsLockEntity;
  FencedLock itsFencedLock;
  JobTaskInt itsTask;
  /**
   * A FencedLock is owned by the thread that acquired it.
   */
  Thread itsThread;
}
