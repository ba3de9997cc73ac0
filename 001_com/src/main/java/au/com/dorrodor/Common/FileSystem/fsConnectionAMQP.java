package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.AMQP.AMQPUtilities;
import au.com.dorrodor.Common.Files.FileNameTokenResolver;
import au.com.dorrodor.Common.Java.Util;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.GetResponse;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AMQP data source: a directory is a queue and each message is a file.
 * <ul>
 * <li>listing takes the waiting messages (at most the prefetch count) without acknowledging them,
 * or, for an event consumer, the messages its event source delivered;</li>
 * <li>a file is named by the filter's output filename mask, else by the message's "filename"
 * header, else by its message id;</li>
 * <li>getFile writes the message body to a local file, deleteFile acknowledges the message;</li>
 * <li>putFile and writeData publish the file to a directory "exchange/routing key", or to the queue
 * of that name, with the file name in the "filename" header.</li>
 * </ul>
 */
public class fsConnectionAMQP extends fsConnectionBase
{
	/**
	 * Set on publish and read back when listing, so a file keeps its name through a queue.
	 */
	public static final String HEADER_FILENAME = "filename";

	private Channel itsChannel;
	private Integer itsPrefetchCount;

	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification = "Class is consumed by trusted code")
	public fsConnectionAMQP(Channel theChannel, String theDataSourceId, Integer thePrefetchCount)
	{
		super(theDataSourceId);
		itsChannel = theChannel;
		itsPrefetchCount = thePrefetchCount;
	}

	@SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Method is consumed by trusted code")
	public Channel getChannel()
	{
		return itsChannel;
	}

	@Override
	public boolean supportsFileTimestamps()
	{
		return false;
	}

	@Override
	public void makeDir(String theDirectory) throws Exception
	{
		throw unsupported("directory create");
	}

	private fsFileInfo eventToFile(fsEventData theEvent, String sourceDirectory, fsConnectionFileFilterInt theFileFilter) throws Exception
	{
		fsFileInfo f = new fsFileInfo();
		f.setDirectory(sourceDirectory);
		f.setEventData(theEvent);
		// The directory, event and unique id are set before the mask is resolved, because the
		// resolver is given this record.
		f.setUniqueId(Util.isBlank(theEvent.getEventId()) ? theEvent.getNotificationId() : theEvent.getEventId());
		String mask = theFileFilter == null ? null : theFileFilter.getOutputFilenameMask();
		String name = Util.isBlank(mask) ? null : FileNameTokenResolver.process(mask, f);
		if (Util.isBlank(name) && theEvent.getEventParameters() != null)
			name = theEvent.getEventParameters().get(HEADER_FILENAME);
		f.setFilename(Util.isBlank(name) ? f.getUniqueId() : name);
		f.setFileType(fsFileTypeEnum.FILE);
		// Without an event date the time is now, and the flag records that it did not come from
		// the source.
		f.setModifiedDate(theEvent.getEventDate() == null ? new Date() : theEvent.getEventDate(), theEvent.getEventDate() != null);
		// The event body must be a byte[]; any other type throws ClassCastException.
		f.setSize((long) ((byte[]) theEvent.getEventData()).length);
		return f;
	}

	@Override
	public Map<String, fsFileInfo> listFiles(String sourceDirectory, fsConnectionFileFilterInt theFileFilter, String eventConsumerId) throws Exception
	{
		Map<String, fsFileInfo> result = new HashMap<>();
		List<fsEventData> events = new ArrayList<>();
		if (!Util.isBlank(eventConsumerId))
		{
			events = FilesystemManager.getInstance().getNewFileEvents(eventConsumerId);
		}
		else
		{
			GetResponse message;
			// The count is tested before basicGet, so no message is taken past the prefetch limit.
			// A null prefetch drains the queue. Messages are fetched unacknowledged and stay with
			// this consumer until deleteFile.
			while ((itsPrefetchCount == null || events.size() < itsPrefetchCount) && (message = itsChannel.basicGet(sourceDirectory, false)) != null)
				events.add(AMQPUtilities.messageToEvent(getDataSourceId(), sourceDirectory, itsChannel, message.getEnvelope(), message.getProps(), message.getBody()));
		}
		for (fsEventData e : events)
		{
			fsFileInfo f = eventToFile(e, sourceDirectory, theFileFilter);
			if (theFileFilter == null || theFileFilter.accept(f))
				result.put(f.getFilename(), f);
			else if (Util.isBlank(eventConsumerId))
				itsChannel.basicNack(Long.parseLong(e.getNotificationId()), false, true);
		}
		return result;
	}

	@Override
	public fsFileInfo getFile(fsFileInfo sourceFile, String theLocalPath) throws Exception
	{
		if (sourceFile.getEventData() == null)
			throw new Exception("File [" + sourceFile.getFilename() + "] is not an AMQP message");
		File local = localFile(sourceFile, theLocalPath);
		Files.write(local.toPath(), (byte[]) sourceFile.getEventData().getEventData());
		return new fsFileInfo(local);
	}

	/**
	 * Acknowledges the message, on the channel that delivered it.
	 */
	@Override
	public void deleteFile(fsFileInfo sourceFile) throws Exception
	{
		fsEventData e = sourceFile.getEventData();
		if (e == null)
			throw new Exception("File [" + sourceFile.getFilename() + "] is not an AMQP message");
		// Delivery tags belong to one channel, so the ack goes to the channel that delivered the
		// message when the event carries it.
		Channel channel = e.getEventSourceChannel() instanceof Channel ? (Channel) e.getEventSourceChannel() : itsChannel;
		channel.basicAck(Long.parseLong(e.getNotificationId()), false);
		sourceFile.setCompleted(true);
	}

	@Override
	public void deleteFile(String sourceDirectory, String theFilename) throws Exception
	{
		throw unsupported("file delete by name");
	}


	@Override
	public void writeData(String destDirectory, String theFilename, byte[] theData, Date theModifiedDateTime, fsFileLockInt theLock) throws Exception
	{
		// Only the first '/' splits. "orders/new" gives exchange "orders" and key "new". "inbox"
		// gives the default exchange "" with key "inbox", which routes to the queue of that name.
		int pos = destDirectory.indexOf('/');
		String exchange = pos < 0 ? "" : destDirectory.substring(0, pos);
		String routingKey = pos < 0 ? destDirectory : destDirectory.substring(pos + 1);
		Map<String, Object> headers = new HashMap<>();
		headers.put(HEADER_FILENAME, theFilename);
		// Delivery mode 2 marks the message persistent. The file name is also the message id.
		AMQP.BasicProperties props = new AMQP.BasicProperties.Builder().messageId(theFilename).headers(headers).deliveryMode(2)
				.timestamp(theModifiedDateTime == null ? new Date() : theModifiedDateTime).build();
		itsChannel.basicPublish(exchange, routingKey, props, theData);
	}

	@Override
	public void renameFile(String sourceDirectory, String theOldFilename, String destDirectory, String theNewFilename) throws Exception
	{
		throw unsupported("file rename");
	}

	/**
	 * A message exists until it is acknowledged; a queue exists when it can be declared passively.
	 */
	@Override
	public boolean exists(String sourceDirectory, String theFilename) throws Exception
	{
		if (!Util.isBlank(theFilename))
			throw unsupported("file exists by name");
		// A failed passive declare closes the channel it ran on, so the probe uses its own channel
		// and leaves itsChannel open.
		try (Channel probe = itsChannel.getConnection().createChannel())
		{
			probe.queueDeclarePassive(sourceDirectory);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	@Override
	public boolean exists(fsFileInfo sourceFile) throws Exception
	{
		// A message exists from listing until deleteFile has acknowledged it.
		return sourceFile.getEventData() != null && !sourceFile.getEventData().isCompleted();
	}
}
