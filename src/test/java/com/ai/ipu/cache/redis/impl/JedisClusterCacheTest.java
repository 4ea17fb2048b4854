/*
 * Runs the JedisClusterCache for ipu_cluster against a Redis cluster. It covers plain values on
 * keys hashed to different slots, remove, a counter with expiry, and hashes. It also checks that
 * clear throws and leaves the data in place.
 */
package com.ai.ipu.cache.redis.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.redis.IRedisCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class JedisClusterCacheTest {

    @Test
    public void worksAcrossTheClusterAndRefusesClear() throws Exception {
        IRedisCache cache = (IRedisCache) CacheFactory.getCache("ipu_cluster");
        for (int i = 0; i < 10; i++) { // keys spread over the three masters' slots
            assertTrue(cache.put("key" + i, "value" + i));
        }
        for (int i = 0; i < 10; i++) {
            assertEquals("value" + i, cache.get("key" + i));
        }
        assertTrue(cache.remove("key0"));
        assertFalse(cache.keyExists("key0"));
        cache.remove("counter");
        assertEquals(Long.valueOf(3), cache.incrBy("counter", 3));
        // A deadline one second in the past expires the key at once, so it is already gone on the
        // next line.
        assertEquals(Long.valueOf(1), cache.expireAt("counter", System.currentTimeMillis() - 1000));
        assertFalse(cache.keyExists("counter"));

        cache.remove("hash");
        Map<String, String> map = new HashMap<String, String>();
        map.put("a", "1");
        map.put("b", "2");
        assertTrue(cache.putMap("hash", map));
        // The asserted order b, a depends on the iteration order of the Set that getMapKeys
        // returns.
        assertEquals(Arrays.asList("b", "a"), new ArrayList<String>(cache.getMapKeys("hash")));
        assertEquals(Arrays.asList("2"), cache.takeMapVals("hash", "b"));
        try {
            // Any Exception counts as a refusal, and key1 still existing shows that nothing was
            // removed.
            cache.clear();
            throw new AssertionError("clear must be refused");
        } catch (Exception e) {
            assertTrue(cache.keyExists("key1"));
        }
    }
}
