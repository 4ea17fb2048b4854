/*
 * Maps IpuCache operations onto a JedisCluster the same way as the single-node wrapper: serialized
 * values under UTF-8 String keys, raw bytes under byte[] keys, and hash, counter, expiry and
 * pub/sub calls passed through. Unlike it, clear throws and close does nothing. CacheFactory
 * registers this wrapper under its cache name, so every later getCache call for that name shares
 * this one cluster client.
 */
package com.ai.ipu.cache.redis.impl;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.serial.DefaultSerializable;
import com.ai.ipu.basic.util.serial.ISerializable;
import com.ai.ipu.cache.redis.IRedisCache;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;
import org.apache.commons.lang3.ArrayUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import redis.clients.jedis.JedisCluster;

public class JedisClusterCache implements IRedisCache {
    /**
     * Stays open for the wrapper's whole life, since close does nothing.
     */
    private JedisCluster redisCache;

    class ReverseComparator implements Comparator<String> { // 实现一个比较器类

        @Override
        public int compare(String o1, String o2) {
            return o2.compareTo(o1);
        }
    }

    private final static ISerializable SERIALIZER = new DefaultSerializable();

    public JedisClusterCache(JedisCluster jedisCluster) {
        redisCache = jedisCluster;
    }

    @Override
    public boolean put(Object key, Object value) throws Exception {
        String result = "";
        if (key instanceof String) {
            // Encoded as UTF-8, as Jedis encodes the String keys of remove and keyExists.
            result = redisCache.set(key.toString().getBytes(StandardCharsets.UTF_8), SERIALIZER.encode(value));
        } else if (key instanceof byte[]) {
            // A byte[] key needs a byte[] value or the cast throws ClassCastException; keys of
            // other types leave result as "" and give false.
            result = redisCache.set((byte[]) key, (byte[]) value);
        }
        return "OK".equalsIgnoreCase(result);
    }

    @Override
    public Object get(Object key) throws Exception {
        if (key instanceof String) {
            if (StringUtil.isEmpty((String) key)) { // key为空时直接返回null
                return null;
            } else {
                return SERIALIZER.decode(redisCache.get(key.toString().getBytes(StandardCharsets.UTF_8)));
            }
        } else if (key instanceof byte[]) {
            // A byte[] key returns the stored bytes undecoded; null or other key types fall to the
            // last branch and give null.
            return redisCache.get((byte[]) key);
        } else {
            return null;
        }
    }

    @Override
    public boolean remove(Object key) throws Exception {
        long result = -1;
        if (key instanceof String) {
            result = redisCache.del((String) key);
        } else if (key instanceof byte[]) {
            result = redisCache.del((byte[]) key);
        }
        // DEL returns the count deleted, so true means exactly one key; unsupported key types keep
        // -1 and give false.
        return result == 1;
    }

    /**
     * 集群不支持clear操作
     */
    @Override
    public void clear() throws Exception {
        // Throws on every call, so callers that clear a cache by name must handle the exception
        // when it is cluster-backed.
        throw new Exception("集群不支持clear");
    }

    @Override
    public boolean keyExists(String cacheKey) {
        return redisCache.exists(cacheKey);
    }

    @Override
    public Long incr(String key) {
        return redisCache.incr(key);
    }

    @Override
    public Long incrBy(String key, long step) {
        return redisCache.incrBy(key, step);
    }

    @Override
    public Long expire(String key, int timeoutSeconds) {
        return redisCache.expire(key, timeoutSeconds);
    }

    @Override
    public Long expireAt(String key, long millisSeconds) {
        // The argument is an absolute Unix time in milliseconds for PEXPIREAT, not a duration.
        return redisCache.pexpireAt(key, millisSeconds);
    }

    @Override
    public boolean put(Object key, Object value, int timeoutSeconds) throws Exception {
        String result = "";
        if (key instanceof String) {
            // SETEX sets value and expiry together; zero or negative seconds are rejected by Redis
            // with an error.
            result = redisCache.setex(key.toString().getBytes(StandardCharsets.UTF_8), timeoutSeconds, SERIALIZER.encode(value));
        } else if (key instanceof byte[]) {
            result = redisCache.setex((byte[]) key, timeoutSeconds, (byte[]) value);
        }
        return "OK".equalsIgnoreCase(result);
    }

    @Override
    public boolean putMap(String key, Map<String, String> map) {
        String result = redisCache.hmset(key, map);
        return "OK".equalsIgnoreCase(result);
    }

    @Override
    public long getMapLens(String key) {
        return redisCache.hlen(key);
    }

    @Override
    public Set<String> getMapKeys(String key) {
        // Field names return in descending order: fields a, c, b yield c, b, a.
        Set<String> result = new TreeSet<String>(new ReverseComparator());
        result.addAll(redisCache.hkeys(key));
        return result;
    }

    @Override
    public List<String> getMapVals(String key) {
        return redisCache.hvals(key);
    }

    @Override
    public List<String> takeMapVals(String key, String... fields) {
        // EXISTS and HMGET are two separate commands; a missing key gives an empty list, otherwise
        // one entry per field with null for absent ones.
        if (keyExists(key)) {
            return redisCache.hmget(key, fields);
        } else {
            return new ArrayList<String>();
        }
    }

    @Override
    public boolean delMapElement(String key, String... elements) {
        long result = redisCache.hdel(key, elements);
        // HDEL returns how many fields were removed, true when any field was removed.
        if (result > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean putMapElement(String key, String element, String value) {
        long result = redisCache.hset(key, element, value);
        // HSET gives 1 only for a new field, so overwriting an existing field reports false.
        return result == 1;
    }

    @Override
    public boolean mapElementExist(String key, String element) {
        return redisCache.hexists(key, element);
    }

    /**
     * 集群不做close操作
     */
    @Override
    public void close() throws Exception {
    }

    @Override
    public Long publish(Object channel, Object message) throws Exception {
        if (channel instanceof String) {
            if (StringUtil.isEmpty((String) channel)) {
                // Return codes: -2 for an empty channel, -3 for an empty message, -1 for an
                // unsupported channel type; otherwise the subscriber count from PUBLISH.
                return -2l;
            } else {
                if (StringUtil.isEmpty((String) message)) {
                    return -3l;
                } else {
                    return redisCache.publish((String) channel, (String) message);
                }
            }
        } else if (channel instanceof byte[]) {
            if (ArrayUtils.isEmpty((byte[]) channel)) {
                return -2l;
            } else {
                if (ArrayUtils.isEmpty((byte[]) message)) {
                    return -3l;
                } else {
                    return redisCache.publish((byte[]) channel, (byte[]) message);
                }
            }
        } else {
            return -1l;
        }
    }
    
    @Override
    public void subscribe(AbstractPubSubListener listener, String... channels) throws Exception {
        // Blocks the calling thread until the listener unsubscribes.
        redisCache.subscribe(listener, channels);
    }
}
