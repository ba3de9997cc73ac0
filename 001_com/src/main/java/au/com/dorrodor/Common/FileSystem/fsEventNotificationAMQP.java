package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.rabbitmq.client.Channel;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event source that consumes one AMQP queue and turns each message into a new-file event.
 */
public class fsEventNotificationAMQP extends fsEventNotificationBase
{
	private static Logger logger = LoggerFactory.getLogger(fsEventNotificationAMQP.class);

	private String itsQueueName;
	private String itsConsumerTag;

	private fsConnectionAMQP itsConnection;

	public fsEventNotificationAMQP(String theEventSourceId)
	{
		super(theEventSourceId);

		itsQueueName = FilesystemManager.getInstance().getConfig(theEventSourceId+"_queue_name", null);
		// The millisecond timestamp makes the tag differ between instances started for the same
		// source and queue.
		itsConsumerTag = getEventSourceId() + "-" + itsQueueName + "-" + Util.dateToStr(new Date(),"yyyyMMddHHmmssSSSXXX");
	}

	protected Channel getChannel()
	{
		return itsConnection.getChannel();
	}

	protected String getQueueName()
	{
		return itsQueueName;
	}

	@Override
	public void start()
	{
		Util_Logger.info(logger,"Starting AMQP event notification on queue ["+itsQueueName+"]");

		boolean done = false;

		// this call will initially establish a connection to the AMQP broker and subscribe for notifcations on the specified queue.
		// do not complete starting the event source until the initial subscribe is successful to the AMQP broker

		while(!done)
		{
			try
			{
				// establish a channel to the AMQP broker and subscribe to for notifications from the specified queue
				itsConnection = (fsConnectionAMQP) FilesystemManager.getInstance().getDataSourceFactory("AMQP").getConnection(getEventSourceId());
				// Auto-ack is off, so messages stay unacknowledged until they are acked elsewhere.
				itsConnection.getChannel().basicConsume(itsQueueName, false, itsConsumerTag, new fsEventNotificationAMQPProcessor(this));
				// set completed so exit out of wait loop
				done = true;
			}
			catch(Exception e)
			{
				Util_Logger.errorNoRaise(logger,"Error subscribing consumer to AMQP queue ["+itsQueueName+"] : " + e.getMessage(), e);
				try
				{
					// Retries every 20 seconds with no limit, so start() blocks until the
					// subscription succeeds.
					Thread.sleep(20000);
				}
				catch(Exception e1)
				{
					// interrupted or some other exception occurred - just give up and continue the loop
				}
			}
		}
	}

	@Override
	public void stop()
	{
		// release the connection (ie mark it as not in-use by this worker thread)
		if(itsConnection != null)
		{
			try
			{
				// Returns the connection to the factory; it does not cancel the consumer here.
				FilesystemManager.getInstance().getDataSourceFactory("AMQP").freeConnection(itsConnection);
			}
			catch(Exception e)
			{
				Util_Logger.errorNoRaise(logger,"Error stopping AMQP event notifications for data source ["+getEventSourceId()+"]: "+e.getMessage(), e	);
			}
		}
	}
}
