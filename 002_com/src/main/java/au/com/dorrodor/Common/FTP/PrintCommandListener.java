package au.com.dorrodor.Common.FTP;

import au.com.dorrodor.Common.Logging.Util_Logger;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.slf4j.Logger;

/**
 * This is a debugging tool which prints all the FTP commands and their replies that are sent and received between the client and server.
 *
 */
class PrintCommandListener implements ProtocolCommandListener
{
  /**
   * The log messages go to the caller's logger rather than to a logger of this class.
   */
  private Logger __logger;

	// The identifier of the connection to the server
	private String _id;

	public PrintCommandListener( Logger theLogger, String theId )
	{
		__logger = theLogger;
		_id = theId;
	}

  /** called after the command has been sent to the server and immediately before the reply has been read.
	*/
  public void protocolCommandSent(ProtocolCommandEvent theEvent)
	{
		// The connection id is included in each message so that interleaved sessions can be told
		// apart in a shared log.
		Util_Logger.debug( __logger, "FTP COMMAND [" + _id + "] - " + theEvent.getMessage() );
	}

  /** called immediately after a reply has been received from the server.
	*/
  public void protocolReplyReceived(ProtocolCommandEvent theEvent)
	{
		Util_Logger.debug( __logger, "FTP REPLY [" + _id + "] - " + theEvent.getMessage() );
	}
}
