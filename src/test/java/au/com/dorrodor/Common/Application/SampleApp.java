package au.com.dorrodor.Common.Application;

import au.com.dorrodor.Common.Threading.threadMonitor;

import java.util.Properties;

/**
 * A small application for the tests; its main starts it with the web server only, as
 * the applications do: init, registerWithShutdown, then the thread monitor keeps it running.
 */
public class SampleApp implements ApplicationInt {

    public static final String NAME = "sampleApp";
    public static final String VERSION = "1.0";

    /**
     * Volatile, so a stop made on another thread is seen.
     */
    volatile boolean itsStopped;

    public String getAppName() { return NAME; }
    public String getAppVersion() { return VERSION; }
    public Properties getConfiguration() { return ConfigurationManager.getInstance().getProperties(); }
    public void stop() { itsStopped = true; }
    public void finaliseShutdown() { System.out.println("sampleApp finalised"); }

    public static void main(String[] args) throws Exception {
        ApplicationManager am = ApplicationManager.getInstance();
        // args[0] is required, and a missing argument throws. Only the web server is started.
        am.init(args[0], NAME, VERSION, "sampleapp", SampleApp.class, am.buildStartOptions().startWebServer());
        am.registerWithShutdown(new SampleApp());
        // main returns at once. This thread is not a daemon, so it keeps the JVM running.
        new Thread(threadMonitor.getInstance(), "thread_check").start();
    }
}
