/*
 * Checks CacheFactory against the shipped configuration: which implementation each name yields,
 * one shared instance per JVM cache name and per concurrently created name, in-process storage,
 * and what close does to a Redis connection and to other caches. The tests need live Redis,
 * cluster and memcached servers.
 */
package com.ai.ipu.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.cache.jvm.JCache;
import com.ai.ipu.cache.mem.impl.WadeMemCache;
import com.ai.ipu.cache.redis.RedisCacheFactory;
import com.ai.ipu.cache.redis.impl.JedisCache;
import com.ai.ipu.cache.redis.impl.JedisClusterCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

import redis.clients.jedis.JedisPool;

public class CacheFactoryTest {

    @Test
    public void buildsTheConfiguredTypeByName() throws Exception {
        // Closed at once, because a Redis cache holds a pooled connection until close, as
        // closeGivesJedisBackAndDropsOtherCaches checks.
        ICache redis = CacheFactory.getCache("ipu_redis");
        assertTrue(redis instanceof JedisCache);
        CacheFactory.close("ipu_redis", redis);
        assertTrue(CacheFactory.getCache("ipu_cluster") instanceof JedisClusterCache);
        assertTrue(CacheFactory.getCache("ipu_mem") instanceof WadeMemCache);
        assertTrue(CacheFactory.getCache("ipu_jvm") instanceof JCache);
        // Both lookups must return the same object, so one configured JVM cache is shared by every
        // caller.
        assertSame(CacheFactory.getCache("ipu_jvm"), CacheFactory.getCache("ipu_jvm"));
        // Passing the type explicitly lets a name absent from ipu-cache.xml still get a cache.
        assertTrue(CacheFactory.getCache(CacheFactory.CacheType.jvm, "given_jvm") instanceof JCache);

        // a name not configured is a redis one, with no servers
        try {
            CacheFactory.getCache("not_configured");
            fail("a redis name with no servers must be refused");
        } catch (IllegalArgumentException e) {
            // 请确认server是否配置正确
        }
        // isIpuCache reflects only whether the name appears in the configuration file.
        assertTrue(CacheFactory.isIpuCache("ipu_mem"));
        assertFalse(CacheFactory.isIpuCache("not_configured"));
    }

    @Test
    public void threadsAskingForANewNameAtOnceGetOneCache() throws Exception {
        // Eight tasks wait on one latch and start together, racing on the first creation of
        // shared_mem; every future must hold the same instance.
        ExecutorService threads = Executors.newFixedThreadPool(8);
        CountDownLatch start = new CountDownLatch(1);
        List<Future<ICache>> got = new ArrayList<Future<ICache>>();
        for (int i = 0; i < 8; i++) {
            got.add(threads.submit(() -> {
                start.await();
                return CacheFactory.getCache(CacheFactory.CacheType.wadeMem, "shared_mem");
            }));
        }
        start.countDown();
        for (Future<ICache> cache : got) {
            assertSame(got.get(0).get(), cache.get());
        }
        threads.shutdown();
    }

    @Test
    public void jvmCacheKeepsValuesInProcess() throws Exception {
        ICache cache = CacheFactory.getCache("ipu_jvm");
        cache.put("a", "one");
        cache.put("b", 2);
        assertEquals("one", cache.get("a"));
        assertEquals(2, cache.get("b"));
        assertTrue(cache.keyExists("a"));
        assertTrue(cache.remove("a"));
        assertNull(cache.get("a"));
    }

    @Test
    public void closeGivesJedisBackAndDropsOtherCaches() throws Exception {
        // The pool is taken first so its active count can be compared around close: getCache
        // borrows one connection, and close must give it back.
        JedisPool pool = RedisCacheFactory.getJedisPool("ipu_redis");
        ICache redis = CacheFactory.getCache("ipu_redis");
        int active = pool.getNumActive();
        CacheFactory.close("ipu_redis", redis);
        assertEquals(active - 1, pool.getNumActive());

        ICache jvm = CacheFactory.getCache("ipu_jvm");
        CacheFactory.close("ipu_jvm", jvm);
        // close drops the kept instance, so the next lookup builds a new one.
        assertNotSame(jvm, CacheFactory.getCache("ipu_jvm"));
    }
}
