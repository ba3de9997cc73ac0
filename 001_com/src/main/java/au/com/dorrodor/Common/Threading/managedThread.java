package au.com.dorrodor.Common.Threading;

/**
 * A thread record kept by the thread monitor: the Runnable it runs and how to start it again. A
 * record added with addThread(Thread) has no Runnable, so it is only watched
 */
class managedThread
{
    Runnable itsClass;
    boolean itsIsDaemon;
    String itsName;
    int itsThreadPriority;
    Thread itsThread;
}
