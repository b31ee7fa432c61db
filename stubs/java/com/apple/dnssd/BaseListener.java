/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd).
 */
package com.apple.dnssd;

public interface BaseListener
{
    public void operationFailed(DNSSDService service, int errorCode);
}
