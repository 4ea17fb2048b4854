/*
 * Runs each IRedisCache operation of the ipu_redis cache against one Redis server: serialized
 * values and raw byte arrays, counters and expiry, hashes, publish/subscribe and publish's refusal
 * codes. The cache is borrowed before each test and closed after it, so the pooled connection goes
 * back even when an assertion fails.
 */
package com.ai.ipu.cache.redis.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.redis.IRedisCache;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class JedisCacheTest {

    private IRedisCache cache;

    @Before
    public void borrow() throws Exception {
        cache = (IRedisCache) CacheFactory.getCache("ipu_redis");
    }

    @After
    public void giveBack() throws Exception {
        CacheFactory.close("ipu_redis", cache);
    }

    @Test
    public void keyValueCountersAndExpiry() throws Exception {
        assertTrue(cache.put("kv", Arrays.asList("a", 1)));
        assertEquals(Arrays.asList("a", 1), cache.get("kv"));
        // byte[] keys and values round-trip as byte arrays, while the list above comes back as an
        // equal List.
        assertTrue(cache.put("raw".getBytes(), new byte[] {1, 2}));
        assertArrayEquals(new byte[] {1, 2}, (byte[]) cache.get("raw".getBytes()));
        assertNull(cache.get("missing"));
        assertTrue(cache.keyExists("kv"));
        assertTrue(cache.remove("kv"));
        // A second remove of the same key gives false, so the result tells whether anything was
        // deleted.
        assertFalse(cache.remove("kv"));

        // Removed first so incr starts from a missing key, which Redis counts as 0. This gives 1,
        // then 1 + 5 = 6.
        cache.remove("counter");
        assertEquals(Long.valueOf(1), cache.incr("counter"));
        assertEquals(Long.valueOf(6), cache.incrBy("counter", 5));
        assertEquals(Long.valueOf(1), cache.expireAt("counter", System.currentTimeMillis() + 1000));
        assertTrue(cache.keyExists("counter"));

        assertTrue(cache.put("timed", "v", 1));
        cache.put("expiring", "v");
        assertEquals(Long.valueOf(1), cache.expire("expiring", 1));
        // 1.5 seconds outlasts all three one-second deadlines set above by put with a timeout,
        // expire and expireAt.
        Thread.sleep(1500);
        assertFalse(cache.keyExists("timed"));
        assertFalse(cache.keyExists("expiring"));
        assertFalse(cache.keyExists("counter"));

        cache.put("kv", "v");
        cache.clear();
        assertFalse(cache.keyExists("kv"));
    }

    @Test
    public void hashes() throws Exception {
        cache.remove("hash");
        Map<String, String> map = new HashMap<String, String>();
        map.put("a", "1");
        map.put("c", "3");
        map.put("b", "2");
        assertTrue(cache.putMap("hash", map));
        assertEquals(3, cache.getMapLens("hash"));
        // Asserts the exact order c, b, a, so this line depends on the iteration order of the Set
        // that getMapKeys returns, not on insertion order.
        assertEquals(Arrays.asList("c", "b", "a"), new ArrayList<String>(cache.getMapKeys("hash")));
        assertTrue(cache.getMapVals("hash").containsAll(map.values()));
        assertEquals(Arrays.asList("1", "3"), cache.takeMapVals("hash", "a", "c"));
        assertTrue(cache.takeMapVals("no_hash", "a").isEmpty());
        assertTrue(cache.putMapElement("hash", "d", "4"));
        // Returns true only when the field is new; setting the existing field d again gives false.
        assertFalse(cache.putMapElement("hash", "d", "5"));
        assertTrue(cache.delMapElement("hash", "a"));
        assertFalse(cache.mapElementExist("hash", "a"));
        assertTrue(cache.mapElementExist("hash", "d"));
    }

    @Test
    public void publishReachesSubscribedListener() throws Exception {
        final List<String> received = new ArrayList<String>();
        // Released in onSubscribe so that publish waits until the subscription is active; a
        // message published earlier would reach no one.
        final CountDownLatch subscribed = new CountDownLatch(1);
        final AbstractPubSubListener listener = new AbstractPubSubListener() {
            @Override
            public void onSubscribe(String channel, int count) {
                subscribed.countDown();
            }

            @Override
            public void onMessage(String channel, String message) {
                received.add(channel + ":" + message);
                // Unsubscribing inside onMessage ends the blocking subscribe call, which lets the
                // thread finish.
                unsubscribe();
            }
        };
        // A separate cache subscribes because a Redis connection in subscribe mode accepts only
        // subscription commands, so publish goes through the test's own cache.
        final IRedisCache subscriber = (IRedisCache) CacheFactory.getCache("ipu_redis");
        Thread thread = new Thread(() -> {
            try {
                subscriber.subscribe(listener, "news");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        thread.start();
        subscribed.await();
        assertEquals(Long.valueOf(1), cache.publish("news", "hello"));
        thread.join(5000);
        CacheFactory.close("ipu_redis", subscriber);
        assertEquals(Arrays.asList("news:hello"), received);
    }

    @Test
    public void publishRefusesBadChannelsAndMessages() throws Exception {
        // Expected codes are -1 for an Integer channel, -2 for an empty channel and -3 for an
        // empty message, whether given as String or byte[]. A valid publish nobody hears gives 0.
        assertEquals(Long.valueOf(-1), cache.publish(1, "m"));
        assertEquals(Long.valueOf(-2), cache.publish("", "m"));
        assertEquals(Long.valueOf(-3), cache.publish("c", ""));
        assertEquals(Long.valueOf(-2), cache.publish(new byte[0], "m".getBytes()));
        assertEquals(Long.valueOf(-3), cache.publish("c".getBytes(), new byte[0]));
        assertEquals(Long.valueOf(0), cache.publish("c".getBytes(), "m".getBytes()));
    }
}
