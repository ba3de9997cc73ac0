/*
 * Acts as the RabbitMQ consumer that the AMQP notification class registers on its queue. Each
 * delivery is turned into fsEventData through AMQPUtilities.messageToEvent, using the handler's
 * source id, queue name and channel, and is then queued on the handler with addNewFileEvent. The
 * channel and envelope are passed on, and nothing is acknowledged here. Exceptions are logged
 * rather than thrown back into the client library.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.AMQP.AMQPUtilities;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class fsEventNotificationAMQPProcessor extends DefaultConsumer
{
	public static final String JSON_EVENT_TRANSFORM_ID = "amqp_event_transform";

	/**
	 * The logger uses the notification class, so these messages appear under its category.
	 */
	private static Logger logger = LoggerFactory.getLogger(fsEventNotificationAMQP.class);

	private fsEventNotificationAMQP itsEventHandler;

	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Class is consumed by trusted code")
	public fsEventNotificationAMQPProcessor(fsEventNotificationAMQP theEventHandler)
	{
		// The handler's connection must already exist; start creates it just before constructing
		// this consumer.
		super(theEventHandler.getChannel());

		itsEventHandler = theEventHandler;
	}

	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
	{
		try
		{
			// log a notification that we have received a new message via AMQP
			String queueName = itsEventHandler.getQueueName();
			Util_Logger.info(logger,"Received new message ["+properties.getMessageId()+"] from AMQP queue ["+queueName+"]");

			fsEventData eventData = AMQPUtilities.messageToEvent(itsEventHandler.getEventSourceId(), queueName, itsEventHandler.getChannel(), envelope, properties, body);

			itsEventHandler.addNewFileEvent(eventData);
		}
		catch(Exception e)
		{
			Util_Logger.errorNoRaise(logger,"Error processing new AMQP event: "+e.getMessage(), e);
		}
	}
}
