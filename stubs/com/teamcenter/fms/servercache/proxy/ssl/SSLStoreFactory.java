/*
 * Stand-in for the vendor's trust-store set-up com.teamcenter.fms.servercache.proxy.ssl.SSLStoreFactory
 * (no published package). The loopback client speaks plain http to 127.0.0.1, so there is no
 * trust store to set up; the singleton is all the callers use.
 */
package com.teamcenter.fms.servercache.proxy.ssl;

public final class SSLStoreFactory
{
    private static SSLStoreFactory instance = null;

    private SSLStoreFactory()
    {
    }

    public static synchronized SSLStoreFactory getInstance()
    {
        if (instance == null)
            instance = new SSLStoreFactory();
        return instance;
    }
}
