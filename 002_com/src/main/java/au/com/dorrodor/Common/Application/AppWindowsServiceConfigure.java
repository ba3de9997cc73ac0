/*
 * Command-line tool that writes a Windows service .ini file from a template. It copies each
 * template line, replacing the value of any key=value line keyed service.id, service.name or
 * vm.location. main passes its arguments to processFile, which looks for jvm.dll under the JRE's
 * server folder and then its client folder. It writes <service name>.ini beside the template and
 * exits with -1 on any error.
 */
package au.com.dorrodor.Common.Application;

import au.com.dorrodor.Common.Files.FileUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class AppWindowsServiceConfigure {
  
  private void processLine(String theLine, Map<String, String> theProperties, PrintWriter thePrintWriter) throws Exception {
    // A line with more than one '=', such as a=b=c, splits into three parts and is copied
    // unchanged, as are lines with no '='; "a=" also yields one part.
    String [] xLine = theLine.split("=");
    
    if (xLine.length != 2) {
      thePrintWriter.println(theLine);
    } else if (theProperties.containsKey(xLine[0])) {      
      thePrintWriter.print(xLine[0]);
      thePrintWriter.print("=");
      thePrintWriter.println(theProperties.get(xLine[0]));
    } else {
      thePrintWriter.println(theLine);
    }
    
  }
  
  private boolean checkDir(String theDirectory) {
    boolean xResult = false;

    if (new File(theDirectory).exists()) {
      xResult = true;
    }

    return xResult;
  }
  
  private boolean checkJVM(String theBaseDirectory, String theType, Map<String, String> theProperties) {
    boolean xResult = false;
    
    // Builds a Windows path such as <base>\bin\server\jvm.dll.
    String xDir = theBaseDirectory + "\\bin\\" + theType + "\\jvm.dll";

    if (checkDir(xDir)) {
      theProperties.put("vm.location", xDir);
      xResult = true;
    }
    
    return xResult;
  }
  
  public void processFile(String[] args) throws Exception {  
    Map<String, String>   xProperties = new HashMap<String, String>();
    
    // args needs at least four entries: template file, JRE directory, service id and service name;
    // fewer throw ArrayIndexOutOfBoundsException, which main reports.
    String xInFile  = args[0];
    String xBaseDir = args[1];
    
    xProperties.put("service.id", args[2]);
    String xServiceName = args[3];
    xProperties.put("service.name", xServiceName);
    
    File xOutFile = new File(new File(xInFile).getParent(), xServiceName + ".ini");
    
    // client is tried only when server is missing, so a server JVM wins vm.location.
    if (!checkJVM(xBaseDir, "server", xProperties) && !checkJVM(xBaseDir, "client", xProperties)) {
      throw new Exception("Unable to locate jvm.dll in JRE install: " + xBaseDir);
    }
    
    // Removes any earlier output file before it is written again.
    FileUtilities.deleteFile(xOutFile);
    
    try (BufferedReader xBR = new BufferedReader(new FileReader(xInFile));
         FileWriter xFW = new FileWriter(xOutFile);
         PrintWriter xPW = new PrintWriter(xFW);) {
      
      String xLine;
      
      while ((xLine = xBR.readLine()) != null) {
        processLine(xLine, xProperties, xPW);
      }
      
    }
    
  }
  
    public static void main(String[] args) throws Exception {  
    try {
      AppWindowsServiceConfigure xIt = new AppWindowsServiceConfigure();
      xIt.processFile(args);
    } catch (Exception e) {
      System.err.println("Error configuring windows service configuration file: " + e.getMessage());
      e.printStackTrace();
      System.exit(-1);
    }
    
  }
 
}
