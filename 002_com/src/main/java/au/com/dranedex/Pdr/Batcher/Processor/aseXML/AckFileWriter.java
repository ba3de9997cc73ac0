package au.com.dranedex.Pdr.Batcher.Processor.aseXML;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * This class is used for generating the Ack
 */
public class AckFileWriter
{
    private static Logger logger = LoggerFactory.getLogger(AckFileWriter.class);
    private String itsDataSource;

    public AckFileWriter(String dataSourceName)
    {
        itsDataSource = dataSourceName;
    }

    /*
     *  Generate Ack file for the wrapper document
     *  Input :
     *      theDocumentInfo  -   wrapper document received
     *      fileName - output ack file name
     *  Output:
     *      Returns the generated message id for a positive ack, null for a negative ack
     *      Here either it is negative or positive ack; a write failure throws ApplicationException
     */
    public String generateAck(String fileName, aseXMLDocumentInfo theDocumentInfo) throws ApplicationException
    {
        String zipMsgId = null;
        File file = new File(fileName);
		try
        {
            // createNewFile returning false means the file appeared or could not be made; either
            // way the write is abandoned.
            if (!file.exists())
            {
                if (file.createNewFile())
                	;
                else 
                	throw new Exception("Creation of ack file failed " + fileName);
            }

            String uniqueId = null;
            // The writer opens in overwrite mode, so any earlier contents of the ack file are
            // replaced.
            try (FileWriter out = new FileWriter(file.getAbsolutePath(), false))
            {
                // check the header items needed for a positive ack
                boolean canSendPositiveAck = (!theDocumentInfo.getToName().isEmpty() && !theDocumentInfo.getFromName().isEmpty()
                        && !theDocumentInfo.getTransGroup().isEmpty());
                if (canSendPositiveAck)
                {
                    // The message ID is "BH-" plus a timestamp to hundredths of a second, e.g.
                    // BH-2015020417030012; two acks in the same interval get the same ID.
                    uniqueId = "BH-" + new SimpleDateFormat("yyyyMMddHHmmssSS").format(Calendar.getInstance().getTime());
                    String receiptId = "";
                    String msgDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(Calendar.getInstance().getTime());

                    // generate positive ack as usual
                    generateEnvelopeHeader("aseXML", out, theDocumentInfo.getTransGroup(), theDocumentInfo.getSchemaVersion());
                    generateHeaderElement(out, theDocumentInfo, uniqueId, msgDate);
                    generateAckElement(out, theDocumentInfo, uniqueId, msgDate);
                    out.write("</ase:aseXML>\n");
                }
                else if (!theDocumentInfo.isValid())
                {
                    // Generate Negative Ack for Zip document
                    generateEnvelopeHeader("Event", out, theDocumentInfo.getTransGroup(), theDocumentInfo.getSchemaVersion());
                    generateNackSchema(out, theDocumentInfo);
                    out.write("</ase:Event>\n");
                }
                else
                {
                    // otherwise send negative ACK - header incorrect
                    generateEnvelopeHeader("Event", out, theDocumentInfo.getTransGroup(), theDocumentInfo.getSchemaVersion());
                    generateNackHeader(out);
                    out.write("</ase:Event>\n");
                }
                out.flush();
            }
            // uniqueId stays null for both negative branches, so a null return means a negative
            // ack.
            zipMsgId = uniqueId;
        }
        catch (Exception e)
        {
            // Failures are logged and ApplicationException is thrown.
            Util_Logger.error(logger, "Fail to generate Ack [" + fileName +"] : " + e.getMessage(), e);
        }
        return zipMsgId;
    }

    /*
     *  Generate Ack file for the zip document
     *  Input :
     *      fileName - output ack file name
     *  Output:
     *      Returns true if ack is generated successfully false otherwise
     *      Here it will always be negative ack
     */
    public boolean generateZipNack(String fileName)
    {
        File file = new File(fileName);
        try
        {
            if (!file.exists())
            {
                if (file.createNewFile())
                	;
                else
                	throw new Exception("Creation of ack file failed " + fileName);
            }

            try (FileWriter out = new FileWriter(file.getAbsolutePath(), false))
            {
                // Generate Negative Ack for Zip document
                generateEnvelopeHeader("Event", out, "", "");
                generateNackZip(out);
                out.write("</ase:Event>\n");
                out.flush();
            }
        }
        catch (Exception e)
        {
            Util_Logger.warning(logger, "Fail to generate Ack" + fileName, e);
            return false;
        }
        return true;
    }

    /*
     * Generates the XML envelope for the ack
     */
    private void generateEnvelopeHeader(String envelopeTag, FileWriter out, String zipTransGroup, String zipSchemaVersion) throws Exception
    {
        BatcherDOMParserFactory parserFactory = BatcherDOMParserFactory.getInstance();
        String ackSchemaNamespace = parserFactory.getAckSchemaNamespace(itsDataSource);
        String ackSchemaLocation = parserFactory.getAckSchemaLocation(itsDataSource);

        List<String> b2bFileTypes = parserFactory.getB2BFileTypes(itsDataSource);

        // NB tweak version on namespace and schema location for B2B transaction groups
        if (!b2bFileTypes.isEmpty() && (zipTransGroup != null && zipTransGroup.length() > 0)
                && b2bFileTypes.contains(zipTransGroup.toUpperCase()) && (zipSchemaVersion != null && zipSchemaVersion.length() > 0))
        {
            // Expects the namespace to have at least three colon-separated parts; the third is
            // treated as the version and swapped for the document's schema version.
            String[] nameSpaceParts = ackSchemaNamespace.split(":");
            String versionAttribute = nameSpaceParts[2];
            // The version text is used as a regular expression, so dots in it match any character.
            ackSchemaNamespace = ackSchemaNamespace.replaceFirst(versionAttribute, zipSchemaVersion);
            // replaceAll swaps every occurrence in the location, while the namespace only has its
            // first replaced.
            ackSchemaLocation = ackSchemaLocation.replaceAll(versionAttribute, zipSchemaVersion);
        }

        StringBuffer documentBegin = new StringBuffer("<ase:").append(envelopeTag);
        documentBegin.append(" xmlns:ase=\"").append(fixSpecialCodes(ackSchemaNamespace)).append("\"")
                .append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"").append(" xsi:schemaLocation=\"").append(fixSpecialCodes(ackSchemaNamespace))
                .append(" ").append(fixSpecialCodes(ackSchemaLocation)).append("\"");
        documentBegin.append(">\n");
        out.write("<?xml version=\"1.0\" ?>\n");
        out.write(documentBegin.toString());
    }

    /*
     * Generates the XML Header element for the ack
     */
    /*
     *      <Header>
     *          <From>
     *          <To>
     *          <MessageID>
     *          <MessageDate>
     *          <TransactionGroup>
     *          <Priority> (optional)
     *          <SecurityContext> (optional)
     */
    private void generateHeaderElement(FileWriter out, aseXMLDocumentInfo theDocumentInfo, String uniqueId, String msgDate) throws Exception
    {
        out.write("   <Header>\n");
        // From and To are swapped on purpose: the ack goes back to the sender of the received
        // document.
        out.write("      <From" + generateDescription(theDocumentInfo.getToDesc()) + ">" + fixSpecialCodes(theDocumentInfo.getToName()) + "</From>\n");
        out.write("      <To" + generateDescription(theDocumentInfo.getFromDesc()) + ">" + fixSpecialCodes(theDocumentInfo.getFromName()) + "</To>\n");
        out.write("      <MessageID>" + uniqueId + "</MessageID>\n");
        out.write("      <MessageDate>" + msgDate + "</MessageDate>\n");
        out.write("      <TransactionGroup>" + fixSpecialCodes(theDocumentInfo.getTransGroup()) + "</TransactionGroup>\n");
        if (!Util.isBlank(theDocumentInfo.getPriority()))
            out.write("      <Priority>" + fixSpecialCodes(theDocumentInfo.getPriority()) + "</Priority>\n");
        if (!Util.isBlank(theDocumentInfo.getSecurityContext()))
            out.write("      <SecurityContext>" + fixSpecialCodes(theDocumentInfo.getSecurityContext()) + "</SecurityContext>\n");
        out.write("   </Header>\n");
    }

    /*
     * If optional description attribute is present generate a satrting tag with
     * the attribute and value other wise blank
     */
    private String generateDescription(String optDesc)
    {
        // optDesc must not be null; an empty description omits the attribute entirely.
        if (!optDesc.isEmpty())
            return " description=\"" + fixSpecialCodes(optDesc) + "\"";
        return "";
    }

    /*
     *  Generates the Acknowledgement element
     */
    /*
     * positive ack Generator
     *      <Acknowledgements>
     *          <MessageAcknowledgement status="Accept" 
     *              initiatingMessageID="">  
     *              [<Code/>] 
     *              [<TransactionAcknowledgement status="Accept" 
     *                  initiatingTransactionID="" 
     *                  receiptDate="2015-02-04T08:40:00+10:00" 
     *                  receiptID="BH-20150204170300123"> 
     *              </TransactionAcknowledgement>] 
     *          </MessageAcknowledgement>
     *      </Acknowledgements>
     *  Negative Ack Generator
     *      <Acknowledgements>
     *          <MessageAcknowledgement status="Reject" 
     *              initiatingMessageID="" 
     *              receiptDate="2015-02-04T08:40:00+10:00" 
     *              receiptID="BH-20150204170300456"> OR status="Accept"
     *                  <Event class="Message" severity="Fatal"> 
     *                      [<Timestamp/>] 
     *                      <Code/> 
     *                      <Explanation/> 
     *                      [<EventDetails/>] 
     *                  </Event> 
     *          </MessageAcknowledgement> 
     *      </Acknowledgements>
     */
    private void generateAckElement(FileWriter out, aseXMLDocumentInfo theDocumentInfo, String receiptId, String recieptDate) throws Exception
    {
        out.write("   <Acknowledgements>\n");
        // A null message ID is written as the literal text "null" in the attribute.
        String msgId = theDocumentInfo.getMsgId() == null ? null : fixSpecialCodes(theDocumentInfo.getMsgId());
        if (theDocumentInfo.isValid())
            out.write("      <MessageAcknowledgement initiatingMessageID=\"" + msgId + "\" receiptDate=\"" + recieptDate
                    + "\" receiptID=\"" + receiptId + "\" status=\"Accept\">\n");
        else
        {
            out.write("      <MessageAcknowledgement initiatingMessageID=\"" + msgId + "\" receiptDate=\"" + recieptDate
                    + "\" receiptID=\"" + receiptId + "\" status=\"Reject\">\n");
            out.write("         <Event class=\"Message\" severity=\"Fatal\">\n");
            out.write("            <Code description=\"Schema validation failure\">2</Code>\n");
            out.write("            <Explanation>" + fixSpecialCodes(theDocumentInfo.getErrorMessage()) + "</Explanation>\n");
            out.write("         </Event>\n");
        }
        out.write("      </MessageAcknowledgement>\n");
        out.write("   </Acknowledgements>\n");
    }

    /*
     *  Generate Negative Ack body in case of schema validation error
     *      <Code/> 
     *      <Explanation/> 
     */
    private void generateNackSchema(FileWriter out, aseXMLDocumentInfo theDocumentInfo) throws Exception
    {
        out.write("            <Code description=\"Schema validation failure\">2</Code>\n");
        out.write("            <Explanation>" + fixSpecialCodes(theDocumentInfo.getErrorMessage()) + "</Explanation>\n");
    }

    /*
     *  Generate Negative Ack body in case the header is incorrect
     *      <Code/>
     *      <Explanation/> 
     */
    private void generateNackHeader(FileWriter out) throws Exception
    {
        out.write("            <Code description=\"Header Incorrect\">7</Code>\n");
        out.write("            <Explanation>Header Incorrect</Explanation>\n");
    }

    /*
     *  Generate Negative Ack body in case of zip error
     *      <Code/>
     *      <Explanation/>
     */
    private void generateNackZip(FileWriter out) throws Exception
    {
        out.write("            <Code description=\"Uncompression failure\">5</Code>\n");
        out.write("            <Explanation>Invalid zip file</Explanation>\n");
    }

    // return reformated string
    private String replaceAllCodes(String original, char lessTh, String replacedBy)
    {
        StringBuffer originaldata = new StringBuffer(original);
        StringBuffer tranData = new StringBuffer();
        int index = 0;

        // Copies each character, replacing the target character with '&' followed by replacedBy,
        // e.g. 'a<b' with "lt;" becomes "a&lt;b".
        for (int loop = 0; loop < originaldata.length(); loop++)
        {
            if (originaldata.charAt(loop) == lessTh)
            {
                tranData.insert(index++, '&');
                tranData.insert(index, replacedBy);
                index = index + replacedBy.length();
            }
            else
                tranData.insert(index++, originaldata.charAt(loop));
        }
        return tranData.toString();
    }

    private String fixSpecialCodes(String original)
    {
        // Ampersands must be escaped first; doing it later would double-escape the '&' added by
        // the other replacements.
        String fixed = original;
        // first alter amp
        fixed = replaceAllCodes(fixed, '&', "amp;");
        // fix apostrohpe
        fixed = replaceAllCodes(fixed, '\'', "apos;");
        // quotation mark
        fixed = replaceAllCodes(fixed, '"', "quot;");
        // greater than
        fixed = replaceAllCodes(fixed, '>', "gt;");
        // less than
        fixed = replaceAllCodes(fixed, '<', "lt;");
        return fixed;
    }

    /*
     *  MAIN() Method used for testing
     */
    public static void main(String[] args)
    {
        AckFileWriter filewriter = new AckFileWriter("test");

        String s = "&This < > is the ''mes>sage\" & ok?";
        String data = filewriter.fixSpecialCodes(s);
        System.out.println(s);
        System.out.println(data);
    }
}
