/*
 * Keeps a queue of file events for each consumer id and passes each new event to the registered
 * listeners. Subclasses own the connection through start and stop and call addNewFileEvent for
 * each incoming event. addNewFileEvent filters the event through each listener's optional JEXL
 * binding, appends it to the consumer's queue and then calls notifyNewFileEvent. Consumers pull
 * pending events with getNewFileEvents and drop handled ones with processedNewFileEvent.
 * Registering, adding and acknowledging synchronize on the instance, and every queue access also
 * locks the itsEventNewFiles map.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class fsEventNotificationBase implements fsEventNotificationInt {

    private static Logger logger = LoggerFactory.getLogger(fsEventNotificationBase.class);

    /**
     * Shared by every source and caches up to 512 parsed expressions. Non-strict mode lets a
     * variable the event does not supply evaluate as null instead of failing. silent(false) makes
     * an evaluation error throw out of addNewFileEvent, so listeners later in the list get nothing
     * and no consumer is notified.
     */
    private static final JexlEngine JEXL_ENGINE = new JexlBuilder().cache(512).strict(false).silent(false).create();
    
    private String itsEventSourceId;
    /**
     * Listeners in registration order, which is also the order addNewFileEvent visits them.
     */
    private List<fsEventListenerInt> itsListeners;    
    /**
     * Parsed bindings are keyed by the listener's data source id, not its consumer id, so
     * listeners sharing a data source id share whichever binding was registered last.
     */
    private Map<String, JexlExpression> itsListenerBindings;
    /**
     * Consumer id to queued events. Writers lock this map, and getNewFileEvents reads it under that
     * lock.
     */
    private volatile Map<String, List<fsEventData>> itsEventNewFiles = new HashMap<String, List<fsEventData>>();
    
    /**
     * Constructor.
     */
    public fsEventNotificationBase(String theEventSourceId) {
        itsEventSourceId = theEventSourceId;
        itsListeners = new ArrayList<fsEventListenerInt>();
        itsListenerBindings = new HashMap<String, JexlExpression>();
    }  

    @Override
    public String getEventSourceId() {
        return itsEventSourceId;
    }

    /**
     * Registers a listener for new file events on this data source.
     * 
     * @param theListener
     */
    public synchronized void registerListener(fsEventListenerInt theListener) {
        Util_Logger.info(logger, "Registering listener [" + theListener.getEventConsumerId() + "] to event notification source [" + itsEventSourceId + "]");
        itsListeners.add(theListener);
        // A blank binding stores no entry, so the listener accepts every event unless another
        // listener with the same data source id stored one. The listener is added to the list
        // before its expression is parsed, so a parse error thrown here still leaves it
        // registered.
        if (Util.isBlank(theListener.getEventDataSourceBinding()) == false) {
            Util_Logger.debug(logger, "Event binding for [" + theListener.getEventConsumerId() + "] is [" + theListener.getEventDataSourceBinding() + "]");
            JexlExpression e = JEXL_ENGINE.createExpression(theListener.getEventDataSourceBinding());
            itsListenerBindings.put(theListener.getDataSourceId(), e);
        }
    }

    @Override
   public int getListenerCount() {
        return itsListeners.size();
    }

    /**
     * Add a new event.
     * 
     * @param theEvent
     */
    public synchronized void addNewFileEvent(fsEventData theEvent) {
        // Add the event to the listener queues
        List<fsEventListenerInt> theListeners = new ArrayList<fsEventListenerInt>();
        // The map lock stops getNewFileEvents and processedNewFileEvent from reading a queue while
        // it is appended to or pruned. Listeners to notify are collected here so their callbacks
        // run after the lock is released.
        synchronized (itsEventNewFiles) {
            // Add the event to each queue
            for (fsEventListenerInt feli : itsListeners) {
                boolean isAccepted = true;
                // No binding means the event is accepted. Each event parameter becomes a string
                // JEXL variable, so a binding such as priority == 'HIGH' accepts an event whose
                // priority parameter is HIGH.
                JexlExpression e = itsListenerBindings.get(feli.getDataSourceId());
                if (e != null) {
                    JexlContext theContext = new MapContext();
                    if (theEvent.getEventParameters() != null) {
                        for (Map.Entry<String, String> i : theEvent.getEventParameters().entrySet()) {
                            theContext.set(i.getKey(), i.getValue());
                            Util_Logger.debug(logger, "Adding JEXL context variable [" + i.getKey() + "] with value [" + i.getValue() + "]");
                        }
                    }
                    // Only a binding that evaluates to true accepts the event. A null or
                    // non-Boolean result, such as a parameter this event lacks, rejects it.
                    isAccepted = Boolean.TRUE.equals(e.evaluate(theContext));
                }
                Util_Logger.debug(logger, "Event [" + theEvent.getEventId() + "] " + (isAccepted ? "accepted" : "rejected") + " in listener [" + feli.getDataSourceId() + "]");
                if (isAccepted) {
                    // A queue is created on the first accepted event for a consumer id. Two
                    // listeners with the same consumer id that both accept an event put it in that
                    // queue twice and are notified twice.
                    List<fsEventData> theCurEvents = itsEventNewFiles.get(feli.getEventConsumerId());
                    if (theCurEvents == null) {
                        theCurEvents = new ArrayList<fsEventData>();
                        itsEventNewFiles.put(feli.getEventConsumerId(), theCurEvents);
                    }
                    theCurEvents.add(theEvent);
                    Util_Logger.debug(logger, "Added event [" + theEvent.getEventId() + "] to consumer [" + feli.getEventConsumerId() + "], total events in queue is " + theCurEvents.size());
                    // Remove any completed events
                    List<fsEventData> toClear = new ArrayList<fsEventData>();
                    // Pruning runs only on the queue just appended to. Completed events in other
                    // consumers' queues stay until that consumer receives a new event or
                    // acknowledges them.
                    for (fsEventData fed : theCurEvents) {
                        if (fed.isCompleted()) {
                            toClear.add(fed);
                        }
                    }
                    theCurEvents.removeAll(toClear);
                    theListeners.add(feli);
                }
            }
        }
        // Notify each consumer to pick up the event
        if (theListeners.size() > 0) {
            // notifyNewFileEvent carries no event, so each consumer must fetch its queue itself
            // through getNewFileEvents.
            for (fsEventListenerInt feli : theListeners) {
                Util_Logger.debug(logger, "Notifying consumer [" + feli.getEventConsumerId() + "] of new event [" + theEvent.getEventId() + "]");
                feli.notifyNewFileEvent();
            }
        } else {
            // Also logged when listeners exist but every binding rejected the event.
            Util_Logger.warning(logger, "No consumers registered for notifications from event source [" + theEvent.getEventSourceId() + "] for Event ID [" + theEvent.getEventId() + "]");
        }
    }

    /**
     * Returns a new list of the consumer's uncompleted events and leaves the queue unchanged, so
     * repeated calls return the same events until they are acknowledged or completed. A blank or
     * unknown consumer id gives an empty list. Only the map is locked, not the instance.
     */
    @Override
    public List<fsEventData> getNewFileEvents(String theConsumerId) {
        List<fsEventData> theList = new ArrayList<fsEventData>();
        if (Util.isBlank(theConsumerId) == false) {
            synchronized (itsEventNewFiles) {
            List<fsEventData> theEvents = itsEventNewFiles.get(theConsumerId);
            if (theEvents != null) {
                for (fsEventData t : theEvents) {
                    if (t.isCompleted() == false) {
                        theList.add(t);
                    }
                }
            }
            }
        }
        return theList;
    }
    
    /**
     * Removes the given events from the consumer's queue by equals matching through removeAll. A
     * null or empty list, an unknown consumer id, or events not in the queue change nothing.
     */
    @Override
    public synchronized void processedNewFileEvent(String theConsumerId, List<fsEventData> theEvents) {
        if (theEvents != null && theEvents.size() > 0) {
            synchronized (itsEventNewFiles) {
                List<fsEventData> theQueue = itsEventNewFiles.get(theConsumerId);
                if (theQueue != null) {
                    theQueue.removeAll(theEvents);
                }
            }
        }
    }

}
