package au.com.dorrodor.Common.Network;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An IPv4 or IPv6 address range in CIDR notation, such as 10.1.0.0/16 or fd00::/8.
 */
public class CIDRUtils
{
  private final BigInteger itsStart;
  private final BigInteger itsEnd;
  private final int itsAddressLength;

  public CIDRUtils(String theCidr) throws UnknownHostException
  {
    int slash = theCidr.indexOf('/');
    if (slash < 0)
      throw new IllegalArgumentException("Not a CIDR range [" + theCidr + "]");
    // A literal address is only parsed, but a host name would be looked up by DNS.
    byte[] address = InetAddress.getByName(theCidr.substring(0, slash).trim()).getAddress();
    int prefix = Integer.parseInt(theCidr.substring(slash + 1).trim());
    int bits = address.length * 8;
    if (prefix < 0 || prefix > bits)
      throw new IllegalArgumentException("Invalid prefix length in [" + theCidr + "]");

    BigInteger mask = BigInteger.ONE.shiftLeft(bits - prefix).subtract(BigInteger.ONE);
    // Signum 1 keeps addresses with the high bit set from reading as negative.
    BigInteger base = new BigInteger(1, address);
    itsStart = base.andNot(mask);
    itsEnd = itsStart.or(mask);
    itsAddressLength = address.length;
  }

  /**
   * True when theAddress lies in the range; an address of the other IP version never does.
   */
  public boolean isInRange(String theAddress) throws UnknownHostException
  {
    byte[] address = InetAddress.getByName(theAddress).getAddress();
    // 4 bytes for IPv4 and 16 for IPv6.
    if (address.length != itsAddressLength)
      return false;
    BigInteger value = new BigInteger(1, address);
    return value.compareTo(itsStart) >= 0 && value.compareTo(itsEnd) <= 0;
  }
}
