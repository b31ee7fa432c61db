/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd).
 */
package com.apple.dnssd;

public interface ResolveListener extends BaseListener
{
    public void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port, TXTRecord txtRecord);
}
