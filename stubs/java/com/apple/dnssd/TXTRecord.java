/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd): a TXT record's raw data.
 */
package com.apple.dnssd;

public class TXTRecord
{
    private byte[] data;

    public TXTRecord(byte[] data)
    {
        this.data = data;
    }

    public byte[] getRawBytes()
    {
        return data;
    }
}
