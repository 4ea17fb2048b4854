/*
 * Key-value contract with optional per-entry expiry in seconds. The data operations declare
 * Exception, while keyExists takes only a String key and declares none.
 */
package com.ai.ipu.cache;

/**
 * 缓存接口，CacheFactory按名称提供的各类缓存均实现此接口
 */
public interface ICache {

    boolean put(Object key, Object value) throws Exception;

    /**
     * @param timeoutSeconds 超时时间，秒
     */
    boolean put(Object key, Object value, int timeoutSeconds) throws Exception;

    Object get(Object key) throws Exception;

    boolean remove(Object key) throws Exception;

    void clear() throws Exception;

    boolean keyExists(String cacheKey);
}
