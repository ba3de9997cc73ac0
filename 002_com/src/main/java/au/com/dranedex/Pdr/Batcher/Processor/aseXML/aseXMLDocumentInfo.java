package au.com.dranedex.Pdr.Batcher.Processor.aseXML;

import au.com.dorrodor.Common.Java.Util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The header details of a received aseXML document and the result of its validation, as needed to
 * acknowledge it. Names, descriptions, transaction group and schema version are never null.
 */
public class aseXMLDocumentInfo {

	private String itsFromName = "";
	private String itsFromDesc = "";
	private String itsToName = "";
	private String itsToDesc = "";
	private String itsMsgId;
	private String itsTransGroup = "";
	private String itsPriority;
	private String itsSecurityContext;
	private String itsSchemaVersion = "";
	private String itsErrorMessage = "";
	private boolean itsValid;

	/**
	 * Reads the header of a parsed document. A null document (one that could not be parsed) or a
	 * non-blank error message makes the document invalid.
	 */
	public aseXMLDocumentInfo(Document theDocument, String theErrorMessage) {
		itsErrorMessage = Util.noNull(theErrorMessage);
		// The header is still read when there are errors, so a rejection can name the sender,
		// receiver and message id.
		itsValid = (theDocument != null) && Util.isBlank(theErrorMessage);
		if (theDocument == null)
			return;

		Element root = theDocument.getDocumentElement();
		// The schema version is the third part of the namespace, e.g. r38 of urn:aseXML:r38
		String nameSpace = root.getNamespaceURI();
		// Without namespace processing the root has no namespace URI, so the xmlns attribute for
		// its prefix is read instead. A missing attribute gives "", and fewer than three parts
		// leave the version as "".
		if (nameSpace == null)
			nameSpace = root.getAttribute(root.getPrefix() == null ? "xmlns" : "xmlns:" + root.getPrefix());
		String[] parts = nameSpace.split(":");
		if (parts.length > 2)
			itsSchemaVersion = parts[2];

		// Tags match at any depth and the first match is used. With no Header, every field keeps
		// its default.
		NodeList headers = root.getElementsByTagName("Header");
		if (headers.getLength() > 0) {
			Element header = (Element) headers.item(0);
			itsFromName = getText(header, "From");
			itsFromDesc = getAttribute(header, "From", "description");
			itsToName = getText(header, "To");
			itsToDesc = getAttribute(header, "To", "description");
			itsTransGroup = getText(header, "TransactionGroup");
			// These three are null when blank, unlike the fields above, which are "".
			itsMsgId = nullIfBlank(getText(header, "MessageID"));
			itsPriority = nullIfBlank(getText(header, "Priority"));
			itsSecurityContext = nullIfBlank(getText(header, "SecurityContext"));
		}
	}

	/**
	 * Returns the trimmed text of the first match, or "" when there is none.
	 */
	private static String getText(Element theParent, String theTag) {
		NodeList nodes = theParent.getElementsByTagName(theTag);
		return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
	}

	/**
	 * DOM returns "" for a missing attribute, so this never returns null.
	 */
	private static String getAttribute(Element theParent, String theTag, String theAttribute) {
		NodeList nodes = theParent.getElementsByTagName(theTag);
		return nodes.getLength() > 0 ? ((Element) nodes.item(0)).getAttribute(theAttribute) : "";
	}

	private static String nullIfBlank(String theValue) {
		return Util.isBlank(theValue) ? null : theValue;
	}

	public String getFromName() {
		return itsFromName;
	}

	public String getFromDesc() {
		return itsFromDesc;
	}

	public String getToName() {
		return itsToName;
	}

	public String getToDesc() {
		return itsToDesc;
	}

	public String getMsgId() {
		return itsMsgId;
	}

	public String getTransGroup() {
		return itsTransGroup;
	}

	public String getPriority() {
		return itsPriority;
	}

	public String getSecurityContext() {
		return itsSecurityContext;
	}

	public String getSchemaVersion() {
		return itsSchemaVersion;
	}

	public String getErrorMessage() {
		return itsErrorMessage;
	}

	public boolean isValid() {
		return itsValid;
	}
}
