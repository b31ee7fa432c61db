/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd), here over JmDNS.
 */
package com.apple.dnssd;

public class DNSSDException extends Exception
{
    public DNSSDException(String message)
    {
        super(message);
    }
}
