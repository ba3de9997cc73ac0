/*
 * Contract for named providers that build an event notification source for an id.
 */
package au.com.dorrodor.Common.FileSystem;

public interface fsEventNotificationFactoryInt {

    public String getName();

    public fsEventNotificationInt createInstance(String theEventSourceId) throws Exception;
}
