/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd): a running browse, resolve or query.
 */
package com.apple.dnssd;

public interface DNSSDService
{
    public void stop();
}
