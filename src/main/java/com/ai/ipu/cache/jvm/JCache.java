/*
 * Keeps entries in a plain HashMap owned by each instance, so data lives only in this object
 * inside one JVM; the timed put stores nothing and returns false.
 */
package com.ai.ipu.cache.jvm;

import com.ai.ipu.cache.ICache;

import java.util.HashMap;

/**
 * jvm实现的缓存，这是一个预留的实现
 * 
 *
 */
public class JCache implements ICache {

    private HashMap cacheMap = new HashMap();

    @Override
    public boolean put(Object key, Object value) throws Exception {

        // HashMap.put returns the previous value, so this reports true only when an existing
        // non-null entry was replaced; storing under a new key gives false.
        Object obj = cacheMap.put(key, value);
        if (obj == null) {
            return false;
        }
        return true;
    }

    @Override
    public Object get(Object key) throws Exception {
        return cacheMap.get(key);
    }

    @Override
    public boolean remove(Object key) throws Exception {
        Object obj = cacheMap.remove(key);
        if (obj == null) {
            return false;
        }
        return true;
    }

    @Override
    public void clear() throws Exception {
        cacheMap.clear();
    }
    
    @Override
    public boolean keyExists(String cacheKey) {
        return cacheMap.containsKey(cacheKey);
    }



    @Override
    public boolean put(Object key, Object value, int timeoutSeconds) throws Exception { // 目前不实现
        return false;
    }
}
