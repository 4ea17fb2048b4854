/*
 * Extends ICache with Redis operations: counters, key expiry, hashes addressed by key and field,
 * publish/subscribe through an AbstractPubSubListener, and close.
 */
package com.ai.ipu.cache.redis;

import com.ai.ipu.cache.ICache;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * redis缓存接口
 */
public interface IRedisCache extends ICache {

    Long incr(String key);

    Long incrBy(String key, long step);

    Long expire(String key, int timeoutSeconds);

    /**
     * Takes an absolute time in epoch milliseconds, since the tests pass
     * System.currentTimeMillis() plus an offset.
     */
    Long expireAt(String key, long millisSeconds);

    boolean putMap(String key, Map<String, String> map);

    long getMapLens(String key);

    Set<String> getMapKeys(String key);

    List<String> getMapVals(String key);

    List<String> takeMapVals(String key, String... fields);

    boolean delMapElement(String key, String... elements);

    boolean putMapElement(String key, String element, String value);

    boolean mapElementExist(String key, String element);

    void close() throws Exception;

    Long publish(Object channel, Object message) throws Exception;

    /**
     * JedisCacheTest calls this on its own thread, because the call blocks until the listener
     * unsubscribes.
     */
    void subscribe(AbstractPubSubListener listener, String... channels) throws Exception;
}
