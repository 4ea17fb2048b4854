/*
 * Checks RedisCacheFactory's per-name pools and clients. It covers the ipu_redis pool size and its
 * failure when exhausted, and that each name's pool connects to its own server. It also checks
 * that getJedis and getJedisCluster give a client only when the name's clientType matches,
 * ignoring case.
 */
package com.ai.ipu.cache.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ai.ipu.cache.config.IpuCacheConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisExhaustedPoolException;

public class RedisCacheFactoryTest {

    @Test
    public void poolHasTheConfiguredSizeAndFailsAtOnceWhenExhausted() throws Exception {
        JedisPool pool = RedisCacheFactory.getJedisPool("ipu_redis");
        List<Jedis> held = new ArrayList<Jedis>();
        try {
            // Counting active connections instead of loop turns assumes no other connection of
            // this pool is out; otherwise held ends below four.
            while (pool.getNumActive() < 4) { // poolSize of ipu_redis
                held.add(RedisCacheFactory.getJedis("ipu_redis"));
            }
            assertEquals("PONG", held.get(0).ping());
            // The fifth borrow must fail at once with JedisExhaustedPoolException rather than wait
            // for a free connection.
            RedisCacheFactory.getJedis("ipu_redis");
            fail("a fifth connection must be refused");
        } catch (JedisExhaustedPoolException e) {
            assertEquals(4, held.size());
        } finally {
            // Closing a pooled Jedis returns it to the pool, so later tests find the pool full
            // again.
            held.forEach(Jedis::close);
        }
    }

    @Test
    public void eachNameHasThePoolOfItsOwnServer() throws Exception {
        try (Jedis single = RedisCacheFactory.getJedisPool("ipu_redis").getResource();
                Jedis node = RedisCacheFactory.getJedisPool("ipu_cluster").getResource()) {
            assertEquals(6379, single.getClient().getPort());
            assertEquals(7000, node.getClient().getPort());
        }
    }

    @Test
    public void clientsFollowTheConfiguredClientType() throws Exception {
        // A clientType mismatch gives null, not an exception.
        assertNull(RedisCacheFactory.getJedis("ipu_cluster"));
        assertNull(RedisCacheFactory.getJedisCluster("ipu_redis"));
        JedisCluster cluster = RedisCacheFactory.getJedisCluster("ipu_cluster");
        cluster.set("raw", "v");
        // The key written through getJedisCluster is read through a client from
        // createJedisCluster, showing that both reach the same cluster.
        assertEquals("v", RedisCacheFactory.createJedisCluster("ipu_cluster").get("raw"));
        try {
            RedisCacheFactory.createJedisCluster("not_configured");
            fail("a name with no servers must be refused");
        } catch (IllegalArgumentException e) {
            // 请确认server是否配置正确
        }

        Map<String, Object> redis = IpuCacheConfig.getCacheEntity("ipu_redis");
        Map<String, Object> clustered = IpuCacheConfig.getCacheEntity("ipu_cluster");
        // Edits the maps IpuCacheConfig keeps, which it returns uncopied, to show that lowercase
        // types still match. The finally block restores the original values for other tests.
        redis.put("clientType", "jedis");
        clustered.put("clientType", "jediscluster");
        try (Jedis jedis = RedisCacheFactory.getJedis("ipu_redis")) {
            assertEquals("PONG", jedis.ping());
            assertNotNull(RedisCacheFactory.getJedisCluster("ipu_cluster"));
        } finally {
            redis.put("clientType", "Jedis");
            clustered.put("clientType", "JedisCluster");
        }
    }
}
