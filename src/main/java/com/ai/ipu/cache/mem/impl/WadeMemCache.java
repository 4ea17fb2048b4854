/*
 * Adapts a spymemcached MemcachedClient to ICache, using each key's toString as the memcached key.
 * put, remove and clear wait on the future the client returns, so they report the server's answer
 * and throw if the operation fails. get and keyExists use the client's blocking get.
 */
package com.ai.ipu.cache.mem.impl;

import com.ai.ipu.cache.ICache;

import net.spy.memcached.MemcachedClient;

/**
 * memcache实现的缓存，值由memcache客户端序列化
 */
public class WadeMemCache implements ICache {

    private MemcachedClient memCache;

    public WadeMemCache(MemcachedClient client) {
        memCache = client;
    }

    @Override
    public boolean put(Object key, Object value) throws Exception {
        return put(key, value, 0); // 0为不过期
    }

    @Override
    public boolean put(Object key, Object value, int timeoutSeconds) throws Exception {
        // timeoutSeconds is passed to memcached unchanged as the expiry.
        return memCache.set(key.toString(), timeoutSeconds, value).get();
    }

    @Override
    public Object get(Object key) throws Exception {
        return memCache.get(key.toString());
    }

    @Override
    public boolean remove(Object key) throws Exception {
        return memCache.delete(key.toString()).get();
    }

    @Override
    public void clear() throws Exception {
        memCache.flush().get();
    }

    @Override
    public boolean keyExists(String cacheKey) {
        return memCache.get(cacheKey) != null;
    }
}
