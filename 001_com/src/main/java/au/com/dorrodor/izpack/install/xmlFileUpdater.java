/*
 * Rewrites an XML file in place from pairs of XPath expression and new value, run as an installer
 * process step or from the command line. run takes the file path as args[0], followed by the
 * pairs. loadFile parses the file and strips whitespace-only text. updateDocument then sets or
 * removes the first node each XPath selects, and writeFile writes the tree back over the same
 * path. Progress and errors go through the wrapped handler. run returns true only when loading,
 * every update and the write all finished without an exception.
 */
package au.com.dorrodor.izpack.install;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;

import java.io.File;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class xmlFileUpdater
{
   private final static Logger logger = Logger.getLogger(xmlFileUpdater.class.getName());

   /**
    * Parses the file with external entity and external DTD loading switched off, then detaches
    * every whitespace-only text node. This lets writeFile lay out the output from its own
    * indenting alone, rather than writing out the old layout's whitespace as well.
    */
   private Document loadFile(String theFilename) throws Exception
   {
      Document myDoc = null;
      DocumentBuilder docBuilder = null;
      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
      // do not resolve external entities or DTDs
      docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

      try
      {
         File file = new File(theFilename);
         docBuilder = docFactory.newDocumentBuilder();
         myDoc = docBuilder.parse(file);
         // normalize text representation
         myDoc.getDocumentElement().normalize();

         XPath xp = XPathFactory.newInstance().newXPath();
         // normalize-space() of a text node made only of newlines, tabs or spaces is the empty
         // string, so it matches; text holding any other character, such as " a ", is kept.
         NodeList nl = (NodeList) xp.evaluate("//text()[normalize-space()='']", myDoc, XPathConstants.NODESET);

         for (int i = 0; i < nl.getLength(); ++i)
         {
            Node node = nl.item(i);
            node.getParentNode().removeChild(node);
         }
      }
      catch (Exception ex)
      {
         throw ex;
      }
      finally
      {
         docBuilder = null;
      }

      return myDoc;
   }

   private void updateDocument(Document theDoc, String theXPath, String theNewValue) throws Exception
   {
      XPathExpression xpe = XPathFactory.newInstance().newXPath().compile(theXPath);
      NodeList list = (NodeList) xpe.evaluate(theDoc, XPathConstants.NODESET);
      Node myNode = list.item(0);
      if (theNewValue == null)
      {
         removeNode(myNode);
      }
      else if (theNewValue.length() == 0)
      {
         removeNode(myNode);
      }
      else
      {
         String theValue = theNewValue.trim();
         myNode.setNodeValue(theValue);
      }
   }

   /** An attribute has no parent node; it is removed from its owner element */
   private void removeNode(Node theNode)
   {
      if (theNode instanceof Attr)
         ((Attr) theNode).getOwnerElement().removeAttributeNode((Attr) theNode);
      else
         theNode.getParentNode().removeChild(theNode);
   }

   /**
    * Overwrites theFilename with the serialised tree in UTF-8 without an XML declaration.
    */
   private void writeFile(Document theDoc, String theFilename) throws Exception
   {
      // write the content into xml file
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer();
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      // This extension key sets four spaces per nesting level on top of the INDENT setting.
      transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");

      DOMSource source = new DOMSource(theDoc);
      StreamResult result = new StreamResult(new File(theFilename));

      transformer.transform(source, result);
   }

   /**
    * Expects args as file, xpath1, value1, xpath2, value2 and so on, and fails softly: any
    * exception is logged with the file name and turns into a false result.
    */
   public boolean run(AbstractUIProcessHandler handler, String[] args)
   {
      boolean myResult = false;
      // enable logging in panel
      UIProcessHandlerWithLogging myHandler = new UIProcessHandlerWithLogging(handler, logger);

      // Stays in the error message if reading args[0] itself throws.
      String myInputFile = "Unknown";
      try
      {
         myHandler.startProcess("XML Updater");
         myInputFile = args[0];

         Document doc = loadFile(myInputFile);

         // Counts whole pairs only, e.g. 6 args give (6 - 1) / 2 = 2 updates, and a trailing XPath
         // without a value is ignored.
         int cReplacements = (args.length - 1) / 2;
         for (int i = 0; i < cReplacements; ++i)
         {
            String xPath = args[1 + (i * 2)];
            String newValue = args[1 + (i * 2) + 1];
            // For names ending in .xml in any case, backslashes in the value become forward
            // slashes, e.g. C:\app\data becomes C:/app/data; other files keep the value as given.
            if (myInputFile.toLowerCase().endsWith(".xml"))
               newValue = args[1 + (i * 2) + 1].replace('\\', '/');
            myHandler.logOutput("Updating " + xPath + " ...");
            updateDocument(doc, xPath, newValue);
         }

         // Reached only when every update succeeded, so an exception part way leaves the file on
         // disk as it was.
         writeFile(doc, myInputFile);
         myResult = true;
      }
      catch (Exception ex)
      {
         myHandler.logOutput("Error processing updates to " + myInputFile + ": " + ex.getMessage(), ex);
      }
      finally
      {
         // Runs on success and failure alike, so the handler is always told the step ended.
         myHandler.finishProcess();
      }
      return myResult;
   }

   public static void main(String[] args) throws Exception
   {
      xmlFileUpdater me = new xmlFileUpdater();
      // The boolean result is dropped, so a command-line run reports failure only through the log.
      me.run(null, args);
   }
}
