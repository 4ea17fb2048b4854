package com.ailk.cache.memcache;

import java.util.HashMap;
import java.util.Map;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.ConnectionFactoryBuilder;
import net.spy.memcached.MemcachedClient;

/**
 * Stand-in for the maker's memcache client factory, which no registry serves: one spymemcached
 * client a cache name, talking to the memcached servers of the system property
 * "memcache.servers" (default 127.0.0.1:11211, this machine).
 */
public class MemCacheFactory {

    private static final Map<String, MemcachedClient> CLIENTS = new HashMap<String, MemcachedClient>();

    private MemCacheFactory() {

    }

    public static synchronized MemcachedClient getCache(String cacheName) throws Exception {
        MemcachedClient client = CLIENTS.get(cacheName);
        if (client == null) {
            String servers = System.getProperty("memcache.servers", "127.0.0.1:11211");
            // a daemon IO thread, so that the client does not keep the caller's JVM alive
            client = new MemcachedClient(new ConnectionFactoryBuilder().setDaemon(true).build(),
                    AddrUtil.getAddresses(servers));
            CLIENTS.put(cacheName, client);
        }
        return client;
    }
}
