/*
 * Contract for an event source. It identifies itself, accepts listeners, is started and stopped,
 * queues new file events, hands each consumer its pending events and takes back the ones it has
 * handled.
 */
package au.com.dorrodor.Common.FileSystem;

import java.util.List;

public interface fsEventNotificationInt {

    public String getEventSourceId();

    public void registerListener(fsEventListenerInt theListener);

    public int getListenerCount();

    public void start();

    public void stop();

    public void addNewFileEvent(fsEventData theEvent);

    public List<fsEventData> getNewFileEvents(String theConsumerId);

    public void processedNewFileEvent(String theConsumerId, List<fsEventData> theEvents);
}
