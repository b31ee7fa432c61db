/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd).
 */
package com.apple.dnssd;

public interface BrowseListener extends BaseListener
{
    public void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);

    public void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain);
}
