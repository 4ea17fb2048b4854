/*
 * Wraps one Jedis connection as an IRedisCache. Values put under String keys go through
 * DefaultSerializable and are stored under the key's UTF-8 bytes, and get decodes them the same
 * way, while byte[] keys store and return raw bytes untouched. Hash, counter, expiry and pub/sub
 * methods pass straight to Jedis. CacheFactory borrows the connection from a pool and does not
 * register this wrapper, so close returns the connection to the pool.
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

import redis.clients.jedis.Jedis;

public class JedisCache implements IRedisCache {

    /**
     * The only connection every method uses; its use ends with close.
     */
    private Jedis redisCache;

    class ReverseComparator implements Comparator<String> { // 实现一个比较器类

        @Override
        public int compare(String o1, String o2) {
            return o2.compareTo(o1);
        }
    }

    private final static ISerializable SERIALIZER = new DefaultSerializable();

    public JedisCache(Jedis jedis) {
        redisCache = jedis;
    }

    @Override
    public boolean put(Object key, Object value) throws Exception {
        String result = "";
        if (key instanceof String) {
            // Encoded as UTF-8, as Jedis encodes the String keys of remove and keyExists.
            result = redisCache.set(key.toString().getBytes(StandardCharsets.UTF_8), SERIALIZER.encode(value));
        } else if (key instanceof byte[]) {
            // A byte[] key needs a byte[] value or the cast throws ClassCastException; keys of any
            // other type skip Redis, leave result as "" and return false.
            result = redisCache.set((byte[]) key, (byte[]) value);
        }
        if ("OK".equalsIgnoreCase(result)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public Object get(Object key) throws Exception {
        // Read with the same key type used to write: a String key decodes the stored bytes, a
        // byte[] key returns them as is, and null or other key types give null.
        if (key instanceof String) {
            if (StringUtil.isEmpty((String) key)) {  // key为空时直接返回null
                return null;
            } else {
                return SERIALIZER.decode(redisCache.get(key.toString().getBytes(StandardCharsets.UTF_8)));
            }
        } else if (key instanceof byte[]) {
            return redisCache.get((byte[]) key);
        } else {
            return null;
        }
    }

    @Override
    public boolean remove(Object key) throws Exception {
        long result = -1;
        if (key instanceof String) {
            // Jedis encodes a String key as UTF-8, matching put, so a key written as String is
            // found here. DEL returns the count deleted, so true means exactly one key; other key
            // types keep -1 and give false.
            result = redisCache.del((String) key);
        } else if (key instanceof byte[]) {
            result = redisCache.del((byte[]) key);
        }
        return result == 1;
    }

    @Override
    public void clear() throws Exception {
        // FLUSHDB removes every key in the connection's selected database, including keys written
        // through other cache names that use the same database.
        redisCache.flushDB();
    }

    @Override
    public boolean keyExists(String cacheKey) {
        return redisCache.exists(cacheKey);
    }

    @Override
    public Long incr(String key) {
        // INCR treats a missing key as 0, so the first call on a new key returns 1.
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
        // The argument is an absolute Unix time in milliseconds passed to PEXPIREAT, not a
        // duration; e.g. current time plus 60000 expires the key one minute later.
        return redisCache.pexpireAt(key, millisSeconds);
    }

    @Override
    public boolean put(Object key, Object value, int timeoutSeconds) throws Exception {
        String result = "";
        if (key instanceof String) {
            // SETEX stores the value and its expiry in one command; Redis rejects a zero or
            // negative timeoutSeconds with an error.
            result = redisCache.setex(key.toString().getBytes(StandardCharsets.UTF_8), timeoutSeconds, SERIALIZER.encode(value));
        } else if (key instanceof byte[]) {
            result = redisCache.setex((byte[]) key, timeoutSeconds, (byte[]) value);
        }
        if ("OK".equalsIgnoreCase(result)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean putMap(String key, Map<String, String> map) {
        String result = redisCache.hmset(key, map);
        if ("OK".equalsIgnoreCase(result)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public long getMapLens(String key) {
        return redisCache.hlen(key);
    }

    @Override
    public Set<String> getMapKeys(String key) {
        // Field names come back in descending order through ReverseComparator: fields a, c, b
        // yield c, b, a.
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
        // A missing key gives an empty list; for an existing hash HMGET returns one entry per
        // requested field in order, null for absent fields.
        if (keyExists(key)) {
            return redisCache.hmget(key, fields);
        } else {
            return new ArrayList<String>();
        }
    }

    @Override
    public boolean delMapElement(String key, String... elements) {
        // HDEL returns the count removed, true when any field was removed.
        long result = redisCache.hdel(key, elements);
        return result > 0;
    }

    @Override
    public boolean putMapElement(String key, String element, String value) {
        long result = redisCache.hset(key, element, value);
        // HSET returns 1 only for a new field; overwriting an existing field returns 0, so this
        // reports false.
        return result == 1;
    }

    @Override
    public boolean mapElementExist(String key, String element) {
        return redisCache.hexists(key, element);
    }

    @Override
    public void close() throws Exception {
        redisCache.close();
    }

    @Override
    public Long publish(Object channel, Object message) throws Exception {
        if (channel instanceof String) {
            if (StringUtil.isEmpty((String) channel)) {
                // Return codes: -2 for an empty channel, -3 for an empty message, -1 for a channel
                // that is neither String nor byte[]; otherwise PUBLISH gives the number of
                // receiving subscribers. The message is cast to the channel's type.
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
        // Jedis subscribe blocks the calling thread until the listener unsubscribes, and the
        // connection runs no other commands meanwhile.
        redisCache.subscribe(listener, channels);
    }
}
