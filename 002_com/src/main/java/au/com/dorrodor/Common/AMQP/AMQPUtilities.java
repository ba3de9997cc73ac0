package au.com.dorrodor.Common.AMQP;

import au.com.dorrodor.Common.FileSystem.fsEventData;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Envelope;

import java.util.Map;

/**
 * Utility functions for AMQP
 */
public class AMQPUtilities
{

    /**
     * Converts an AMQP queue message into an event object
     * 
     * @param theEventSource
     *            The event source associated with this message
     * @param theQueueName
     *            The name of the queue
     * @param theChannel
     *            The channel the message is associated with
     * @param envelope
     *            The envelope carrying the delivery tag
     * @param properties
     *            The properties associated with the message
     * @param body
     *            The message body, kept as the event data, byte for byte.
     * @return A fsEventData object based on the data received from the queue
     */
    public static fsEventData messageToEvent(String theEventSource, String theQueueName, Channel theChannel,
        Envelope envelope, AMQP.BasicProperties properties, byte[] body)
    {
        long deliveryTag = envelope.getDeliveryTag();

        fsEventData eventData = new fsEventData();
        // The delivery tag counts only within its channel, so the channel is stored with it for
        // any later ack.
        eventData.setNotificationId(Long.toString(deliveryTag));
        eventData.setEventSourceId(theEventSource);
        // Timestamp and message ID may be null when the publisher does not set them.
        eventData.setEventDate(properties.getTimestamp());
        eventData.setEventSourceChannel(theChannel);

        // Set custom message ID if there is one.
        eventData.setEventId(properties.getMessageId());

        // Set the properties
        if (properties.getHeaders() != null)
        {
            for (Map.Entry<String, Object> entry : properties.getHeaders().entrySet())
            {
                // Header values are stored through toString(). A null header value throws
                // NullPointerException.
                eventData.addEventParameter(entry.getKey(), entry.getValue().toString());
            }
        }
        eventData.setEventData(body);
        return eventData;
    }
}
