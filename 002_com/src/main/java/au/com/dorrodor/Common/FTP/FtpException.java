/*
 * Checked exception for FTP failures that can carry a server reply code, which is -1 when only a
 * message is given.
 */
package au.com.dorrodor.Common.FTP;

@SuppressWarnings("serial")
public class FtpException extends Exception
{
	private int itsReplyCode;

	public FtpException( String theMessage )
	{
		this( theMessage, -1 );
	}

	public FtpException( String theMessage, int theReplyCode )
	{
		super( theMessage );
		itsReplyCode = theReplyCode;
	}

	public FtpException( Exception e, int theReplyCode )
	{
		super( e );
		itsReplyCode = theReplyCode;
	}

	public int getReplyCode()
	{
		return itsReplyCode;
	}
}
