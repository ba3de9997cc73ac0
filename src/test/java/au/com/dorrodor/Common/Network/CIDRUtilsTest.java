/*
 * Checks address membership in IPv4 and IPv6 CIDR ranges and in wildcard masks: /32 holds one
 * address, /0 holds all, and the IPv4 address is outside the IPv6 range.
 */
package au.com.dorrodor.Common.Network;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CIDRUtilsTest
{
  @Test
  void cidrRangesOfBothVersionsAndWildcardMasks() throws Exception
  {
    assertTrue(IPUtilities.checkIPAddress("10.1.255.7", "10.1.0.0/16"));
    assertFalse(IPUtilities.checkIPAddress("10.2.0.1", "10.1.0.0/16"));
    assertTrue(IPUtilities.checkIPAddress("192.168.1.9", "192.168.1.9/32"));
    assertTrue(IPUtilities.checkIPAddress("fd00::1", "fd00::/8"));
    assertFalse(IPUtilities.checkIPAddress("10.1.0.1", "fd00::/8"));
    assertTrue(IPUtilities.checkIPAddress("10.1.2.3", "10.1.*"));
    assertTrue(new CIDRUtils("0.0.0.0/0").isInRange("127.0.0.1"));
  }
}
