/*
 * Exercises WadeMemCache against a live memcached server. It covers round trips for a string and a
 * serialized list, delete, flush, and expiry of a one-second entry.
 */
package com.ai.ipu.cache.mem.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;

import java.util.Arrays;

import org.junit.Test;

public class WadeMemCacheTest {

    @Test
    public void storesAndReadsBackThroughMemcached() throws Exception {
        ICache cache = CacheFactory.getCache("ipu_mem");
        assertTrue(cache.put("mem_a", "one"));
        assertTrue(cache.put("mem_b", Arrays.asList(1, 2)));
        assertEquals("one", cache.get("mem_a"));
        assertEquals(Arrays.asList(1, 2), cache.get("mem_b"));
        assertTrue(cache.remove("mem_a"));
        assertFalse(cache.keyExists("mem_a"));
        // clear flushes the whole memcached server, so it also removes anything else stored there,
        // not just this test's keys.
        cache.clear();
        assertNull(cache.get("mem_b"));
    }

    @Test
    public void putWithTimeoutExpires() throws Exception {
        ICache cache = CacheFactory.getCache("ipu_mem");
        assertTrue(cache.put("mem_t", "soon gone", 1));
        assertTrue(cache.keyExists("mem_t"));
        // Sleeps 2.5 seconds, well beyond the one-second expiry, so the entry is gone whatever the
        // server's timing.
        Thread.sleep(2500);
        assertNull(cache.get("mem_t"));
    }
}
