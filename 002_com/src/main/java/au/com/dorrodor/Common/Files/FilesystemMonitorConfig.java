/*
 * Holds the monitored path entries; each one appears as a Filesystem element directly under
 * FilesystemMonitor in XML.
 */
package au.com.dorrodor.Common.Files;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("FilesystemMonitor")
public class FilesystemMonitorConfig
{
   @XStreamImplicit
   public List<FilesystemMonitorAlert> Filesystem = new ArrayList<FilesystemMonitorAlert>();
}
