/*
 * Stand-in for Apple's DNS-SD Java API (com.apple.dnssd), over JmDNS bound to the address
 * in the system property dnssd.address (default 127.0.0.1, so nothing leaves this machine).
 * Every callback comes on another thread.
 */
package com.apple.dnssd;

import java.net.InetAddress;
import java.util.Hashtable;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Unlike Apple's DNS-SD, which keeps a resolve running until stop and sends queries to the
 * network, this stub browses only the local. domain and reports flags and interface index 0. A
 * resolve gives up with operationFailed after ten JmDNS lookups of up to one second each that lack
 * an IPv4 address or TXT data. queryRecord answers only A records, only from addresses cached by
 * earlier resolves, with a fixed TTL of 120, and never asks the network.
 */
public abstract class DNSSD
{
    private static JmDNS jmdns;

    /** host name to the IPv4 address that a resolve saw for it */
    private static Hashtable addresses = new Hashtable();

    private static class Operation implements DNSSDService
    {
        volatile boolean stopped = false;
        String type;
        ServiceListener browser;

        public void stop()
        {
            stopped = true;
            if (browser != null)
                jmdns.removeServiceListener(type, browser);
        }
    }

    private static synchronized JmDNS getJmDNS() throws DNSSDException
    {
        try
        {
            if (jmdns == null)
                jmdns = JmDNS.create(InetAddress.getByName(System.getProperty("dnssd.address", "127.0.0.1")));
            return jmdns;
        }
        catch (java.io.IOException e)
        {
            throw new DNSSDException(e.toString());
        }
    }

    private static void later(Runnable r)
    {
        Thread t = new Thread(r, "DNSSD callback");
        t.setDaemon(true);
        t.start();
    }

    public static DNSSDService browse(final String regType, final BrowseListener listener) throws DNSSDException
    {
        final Operation op = new Operation();
        final String type = regType.endsWith(".") ? regType : regType + ".";
        op.type = type + "local.";
        op.browser = new ServiceListener()
        {
            public void serviceAdded(ServiceEvent e)
            {
                if (!op.stopped)
                    listener.serviceFound(op, 0, 0, e.getName(), type, "local.");
            }

            public void serviceRemoved(ServiceEvent e)
            {
                if (!op.stopped)
                    listener.serviceLost(op, 0, 0, e.getName(), type, "local.");
            }

            public void serviceResolved(ServiceEvent e)
            {
            }
        };
        getJmDNS().addServiceListener(op.type, op.browser);
        return op;
    }

    private static boolean isComplete(ServiceInfo info)
    {
        return info != null && info.getInet4Addresses().length > 0 && info.getPropertyNames().hasMoreElements();
    }

    public static DNSSDService resolve(int flags, final int ifIndex, final String serviceName, final String regType,
                                       final String domain, final ResolveListener listener) throws DNSSDException
    {
        final JmDNS j = getJmDNS();
        final Operation op = new Operation();
        later(new Runnable()
        {
            public void run()
            {
                // like a DNS-SD resolve, answer once the SRV, the address and the TXT record are known
                ServiceInfo info = null;
                for (int i = 0; i < 10 && !op.stopped && !isComplete(info); i++)
                    info = j.getServiceInfo(regType + domain, serviceName, 1000);
                if (op.stopped)
                    return;
                if (!isComplete(info))
                {
                    listener.operationFailed(op, -65537);
                    return;
                }
                addresses.put(info.getServer(), info.getInet4Addresses()[0]);
                listener.serviceResolved(op, 0, ifIndex, info.getQualifiedName(), info.getServer(),
                                         info.getPort(), new TXTRecord(info.getTextBytes()));
            }
        });
        return op;
    }

    /**
     * Answers an A record (type 1) with the address that a resolve saw for hostName.
     */
    public static DNSSDService queryRecord(int flags, final int ifIndex, final String hostName, final int rrtype,
                                           final int rrclass, final QueryListener listener) throws DNSSDException
    {
        final Operation op = new Operation();
        later(new Runnable()
        {
            public void run()
            {
                InetAddress addr = (InetAddress)addresses.get(hostName);
                if (op.stopped)
                    return;
                if (addr == null || rrtype != 1)
                    listener.operationFailed(op, -65537);
                else
                    listener.queryAnswered(op, 0, ifIndex, hostName, rrtype, rrclass, addr.getAddress(), 120);
            }
        });
        return op;
    }
}
