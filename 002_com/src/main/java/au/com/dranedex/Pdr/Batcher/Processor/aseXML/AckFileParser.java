/*
 * Classifies an acknowledgement XML file as "Positive", "Resend" or "Negative". validateAckFile
 * builds a DOM with the parser the factory holds for the configured data source. It then checks
 * message acceptance, then a resend code, and otherwise falls back to "Negative"; any failure is
 * logged and also gives "Negative". The acceptance checks find elements by tag name and read their
 * status attribute.
 */
package au.com.dranedex.Pdr.Batcher.Processor.aseXML;

import au.com.dorrodor.Common.Logging.Util_Logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/*
 * This class is used for parsing the ACK Files
 */
public class AckFileParser
{
    /**
     * Data source name, used on every validation call to pick the parser from the factory.
     */
    private String itsDataSource;

    private static Logger logger = LoggerFactory.getLogger(AckFileParser.class);

    public AckFileParser(String dataSourceName)
    {
        itsDataSource = dataSourceName;
    }

    /*
     * Parses the ACK file for its acknowledgement status
     * 
     * @param ackFileName Name of the ack file
     * 
     * @return "Positive", "Resend" or "Negative"
     */
    public String validateAckFile(String ackFileName)
    {
        // Default result, kept when the document is neither accepted nor asks for a resend, and
        // when any step below throws.
        String validAck = "Negative";
        try
        {
            BatcherDOMParserFactory parserFactory = BatcherDOMParserFactory.getInstance();
            BatcherDOMParser currentParser = parserFactory.getParser(itsDataSource);
            Document doc = currentParser.createDocument(ackFileName, true);
            // Acceptance is checked first, so a file with status="Accept" and a Code of 111 gives
            // "Positive", not "Resend".
            if (isAcceptMessageStatus(doc))
                validAck = "Positive";
            else if (isResendMessageStatus(doc))
                validAck = "Resend";
        }
        catch (Exception e)
        {
            // The exception is not rethrown; the caller sees only "Negative", whether the file is
            // missing, fails to parse or hits an empty Code element.
            Util_Logger.warning(logger, "Can not parse ACK file - " + ackFileName, e);
        }
        return validAck;
    }

    /*
     * Checks whether Message is acknowledged as received 
     */
    private boolean isAcceptMessageStatus(Document doc)
    {
        boolean acceptStatus = false;
        NodeList msgAcks = doc.getElementsByTagName("MessageAcknowledgement");
        if (msgAcks != null && msgAcks.getLength() > 0)
        {
            // iterate through the elements
            int noOfElements = msgAcks.getLength();
            // The loop does not stop at a match. Each MessageAcknowledgement with a status
            // attribute overwrites acceptStatus, so the last one decides: statuses "Accept" then
            // "Reject" give false. Elements without status keep the earlier value.
            for (int loop = 0; loop < noOfElements; loop++)
            {
                Element msgAckNode = (Element) msgAcks.item(loop);
                // now process the nodes and their attributes
                NamedNodeMap attributes = msgAckNode.getAttributes();
                if (attributes.getNamedItem("status") != null)
                {
                    // Get the number of attributes
                    int noOfAttributes = attributes.getLength();
                    for (int i = 0; i < noOfAttributes; i++)
                    {
                        Attr attribute = (Attr) attributes.item(i);
                        // Both breaks below leave only this attribute loop, not the outer element
                        // loop.
                        if (attribute.getNodeName().equals("status"))
                        {
                            // Exact, case-sensitive match: "accept" counts as not accepted.
                            if (attribute.getNodeValue().equals("Accept"))
                            {
                                acceptStatus = true;
                                break;
                            }
                            // Any other status value sets the result back to false.
                            acceptStatus = false;
                            break;
                        }
                    }
                }
            }
        }
        return acceptStatus;
    }

    /*
     * Checks whether any Code element requests a resend (code 111)
     */
    private boolean isResendMessageStatus(Document doc)
    {
        boolean resendStatus = false;
        NodeList codeList = doc.getElementsByTagName("Code");
        if (codeList != null && codeList.getLength() > 0)
        {
            // Scans every Code element in the document, at any depth, and stops at the first one
            // that matches.
            for (int i = 0; i < codeList.getLength(); i++)
            {
                Element codeNode = (Element) codeList.item(i);
                // Only the first child node's value is compared, untrimmed, so " 111 " does not
                // match. A Code element with no child makes getFirstChild return null and this
                // call throws, which validateAckFile turns into "Negative".
                if ("111".equalsIgnoreCase(codeNode.getFirstChild().getNodeValue()))
                {
                    resendStatus = true;
                    break;
                }
            }
        }
        return resendStatus;
    }

    /*
     * Checks whether Transaction is acknowledged as received
     */
    private boolean isAcceptTransactionStatus(Document doc)
    {
        boolean acceptStatus = false;
        NodeList txnAcks = doc.getElementsByTagName("TransactionAcknowledgement");
        if (txnAcks != null && txnAcks.getLength() > 0)
        {
            // iterate through the elements
            int noOfElements = txnAcks.getLength();
            // Same last-element-wins rule as the message check, applied to
            // TransactionAcknowledgement elements.
            for (int loop = 0; loop < noOfElements; loop++)
            {
                Element txnAckNode = (Element) txnAcks.item(loop);

                // now process the nodes and their attributes
                NamedNodeMap attributes = txnAckNode.getAttributes();
                if (attributes.getNamedItem("status") != null)
                {
                    // Get the number of attributes
                    int noOfAttributes = attributes.getLength();
                    for (int i = 0; i < noOfAttributes; i++)
                    {
                        Attr attribute = (Attr) attributes.item(i);
                        if (attribute.getNodeName().equals("status"))
                        {
                            // Case-sensitive like the message check; any other status value resets
                            // the result to false.
                            if (attribute.getNodeValue().equals("Accept"))
                            {
                                acceptStatus = true;
                                break;
                            }
                            acceptStatus = false;
                            break;
                        }
                    }
                }
            }
        }
        return acceptStatus;
    }
}
