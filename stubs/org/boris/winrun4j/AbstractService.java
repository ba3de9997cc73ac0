/*
 * Stand-in for WinRun4J's AbstractService (WinRun4J, the Windows service host, is not on Maven
 * Central). Here the host is this class's main: it runs the service class named by the first
 * argument, calls serviceMain with the other arguments, and sets the shutdown flag when the
 * process is asked to stop (SIGTERM, SIGINT), then waits for serviceMain to return.
 *
 *   java -cp ... org.boris.winrun4j.AbstractService <service class> [arguments]
 */
package org.boris.winrun4j;

import java.util.Arrays;

public abstract class AbstractService {

    /**
     * Set when the service is asked to stop; serviceMain returns once it sees it
     */
    protected volatile boolean shutdown = false;

    public abstract int serviceMain(String[] args) throws ServiceException;

    public static void main(String[] args) throws Exception {
        AbstractService aService = (AbstractService) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        Thread aMain = Thread.currentThread();

        Thread aStop = new Thread(() -> {
            aService.shutdown = true;
            try {
                aMain.join(60000);
            } catch (InterruptedException e) {
                // stop waiting
            }
        }, "service-stop");
        Runtime.getRuntime().addShutdownHook(aStop);

        int aReturn = aService.serviceMain(Arrays.copyOfRange(args, 1, args.length));

        // Exit with the service's return code unless the process is already stopping
        if (!aService.shutdown) {
            Runtime.getRuntime().removeShutdownHook(aStop);
            System.exit(aReturn);
        }
    }
}
