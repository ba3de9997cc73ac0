package au.com.dranedex.Pdr.Batcher.Processor.aseXML;

import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilter;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsTransactionMetaData;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Zip.ZipUtilities;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * The aseXML side of a batcher thread whose source or target is a hub data source
 * (batcher_[ds]_hub=true, set up by BatcherDOMParserFactory).
 * From a hub: a returned acknowledgement (.ack) is read with AckFileParser and kept only when
 * positive; a message (zipped or plain XML) is validated, acknowledged or rejected with an ack file
 * written by AckFileWriter to the thread's ack directory on the hub, and passed on only when valid.
 * Files are taken from a hub only while the participant outbox (the target directory) is below its
 * watermark, and sent to a hub only while the hub inbox is below its watermark.
 */
public class aseXMLHubProcessor {

	private static Logger logger = LoggerFactory.getLogger(aseXMLHubProcessor.class);

	public static final String ACK_EXTENSION = "ack";

	/**
	 * Null when the data source is not a hub. Every check here treats null as no flow control.
	 */
	private static ProcessWatermark getWatermark(String theDataSource) {
		return BatcherDOMParserFactory.getInstance().getProcessWatermark(theDataSource);
	}

	/**
	 * Counts the files in the target directory: the participant outbox of a hub source, or the
	 * inbox of a hub target.
	 */
	public static void refreshWatermarks(pdrBatcherHandlerConfig theConfig, Map<String, fsConnectionInt> theTargets) throws Exception {
		ProcessWatermark source = getWatermark(theConfig.SourceDataSource);
		for (Map.Entry<String, fsConnectionInt> target : theTargets.entrySet()) {
			ProcessWatermark watermark = getWatermark(target.getKey());
			// Skips the listing when neither side is a hub.
			if (source == null && watermark == null)
				continue;
			// One count feeds both sides. With several targets, each pass overwrites the source's
			// outbox count, so the last target listed sets it.
			int count = target.getValue().listFiles(theConfig.TargetDir, new fsConnectionFileFilter(), null).size();
			if (source != null)
				source.setParticipantOutboxFileCount(count);
			if (watermark != null)
				watermark.setAEMOInboxFileCount(count);
		}
	}

	/**
	 * Whether one more file may be taken from a hub source and sent to each hub target now.
	 */
	public static boolean canTransfer(pdrBatcherHandlerConfig theConfig, Collection<String> theTargets) {
		ProcessWatermark source = getWatermark(theConfig.SourceDataSource);
		// A single hub at its watermark, on either side, holds the file back.
		if (source != null && !source.canReceiveFile())
			return false;
		for (String target : theTargets) {
			ProcessWatermark watermark = getWatermark(target);
			if (watermark != null && !watermark.canSendFile())
				return false;
		}
		return true;
	}

	/**
	 * Returns the files to pass on for a file fetched to theLocalFile: the file itself unless the
	 * source is a hub. Files made here are added to theTempFiles. Throws for a rejected message or a
	 * negative acknowledgement.
	 */
	public static List<fsFileInfo> receive(pdrBatcherHandlerConfig theConfig, fsConnectionInt theSource, fsFileInfo theLocalFile,
			List<File> theTempFiles) throws Exception {
		List<fsFileInfo> outputs = new ArrayList<fsFileInfo>();
		String dataSource = theConfig.SourceDataSource;
		// Not a hub: the fetched file passes on unchanged, with no validation or acknowledgement.
		if (getWatermark(dataSource) == null) {
			outputs.add(theLocalFile);
			return outputs;
		}

		// An acknowledgement is consumed here. It yields no output, so nothing is sent on, yet the
		// caller still archives or deletes the source. Any status but "Positive" throws.
		if (ACK_EXTENSION.equalsIgnoreCase(theLocalFile.getExtension())) {
			String status = new AckFileParser(dataSource).validateAckFile(theLocalFile.getPath());
			if (!status.equals("Positive"))
				throw new Exception(status + " acknowledgement " + theLocalFile.getFilename() + " from data source [" + dataSource + "]");
			Util_Logger.info(logger, "Positive acknowledgement " + theLocalFile.getFilename() + " from data source [" + dataSource + "]");
			return outputs;
		}

		File ackFile = new File(theConfig.TempDir, theLocalFile.getName() + "." + ACK_EXTENSION);
		// Listed before it is written, so it is deleted even when writing or sending fails.
		theTempFiles.add(ackFile);
		AckFileWriter writer = new AckFileWriter(dataSource);

		String xmlFile = theLocalFile.getPath();
		if ("zip".equalsIgnoreCase(theLocalFile.getExtension())) {
			List<String> content = null;
			try {
				File dir = new File(theConfig.TempDir, theLocalFile.getFilename() + ".unzip");
				theTempFiles.add(dir);
				// Overwrite is on, so files left by an earlier attempt on the same name are
				// replaced.
				content = ZipUtilities.unzip(xmlFile, true, dir.getPath());
				// Added at the front so the files are deleted before their directory, which cannot
				// be removed while it holds files.
				for (String file : content)
					theTempFiles.add(0, new File(file));
			} catch (Exception e) {
				Util_Logger.warning(logger, "Unable to unzip " + theLocalFile.getFilename() + ": " + e.getMessage());
			}
			// A zip that fails to unzip or holds no files gets a zip nack sent to the hub before
			// the throw.
			if (content == null || content.isEmpty()) {
				writer.generateZipNack(ackFile.getPath());
				sendAck(theConfig, theSource, ackFile);
				throw new Exception("Rejected invalid zip file " + theLocalFile.getFilename());
			}
			// Only the first extracted file is validated; the zip itself is what passes on.
			xmlFile = content.get(0);
		}

		BatcherDOMParserFactory factory = BatcherDOMParserFactory.getInstance();
		BatcherDOMParser parser = factory.getParser(dataSource);
		Document document = null;
		String errors;
		try {
			document = parser.createDocument(xmlFile, factory.getValidateSchema(dataSource));
			errors = parser.getErrorMessage();
		} catch (Exception e) {
			// A parse failure leaves the document null, which makes the message invalid.
			errors = e.getMessage();
		}
		aseXMLDocumentInfo info = new aseXMLDocumentInfo(document, errors);
		writer.generateAck(ackFile.getPath(), info);
		// The ack goes back before the validity check, so a rejected message is still answered.
		sendAck(theConfig, theSource, ackFile);

		fsTransactionMetaData metaData = theLocalFile.getTransactionMetaData();
		// Set even for a rejected message, since the throw comes after.
		metaData.setParticipantIdFrom(info.getFromName());
		metaData.setParticipantIdTo(info.getToName());
		metaData.setMessageId(info.getMsgId());

		if (!info.isValid())
			throw new Exception("Rejected aseXML message " + theLocalFile.getFilename() + ": " + info.getErrorMessage());
		Util_Logger.info(logger, "Accepted aseXML message " + theLocalFile.getFilename() + " from " + info.getFromName());
		outputs.add(theLocalFile);
		return outputs;
	}

	private static void sendAck(pdrBatcherHandlerConfig theConfig, fsConnectionInt theSource, File theAckFile) throws Exception {
		theSource.putFile(new fsFileInfo(theAckFile), theConfig.AckDir, false, null);
		Util_Logger.info(logger, "Sent acknowledgement " + theAckFile.getName() + " to data source [" + theConfig.SourceDataSource + "]");
	}
}
