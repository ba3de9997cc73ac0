/*
 * Stand-in for WinRun4J's ServiceException (WinRun4J, the Windows service host, is not on Maven
 * Central): the error a service reports to its host.
 */
package org.boris.winrun4j;

public class ServiceException extends Exception {

    public ServiceException(Throwable theCause) {
        super(theCause);
    }
}
