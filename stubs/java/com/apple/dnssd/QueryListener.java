/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd).
 */
package com.apple.dnssd;

public interface QueryListener extends BaseListener
{
    public void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype, int rrclass, byte[] rdata, int ttl);
}
