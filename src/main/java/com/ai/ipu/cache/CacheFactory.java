package com.ai.ipu.cache;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.cache.config.IpuCacheConfig;
import com.ai.ipu.cache.jvm.JCache;
import com.ai.ipu.cache.mem.impl.WadeMemCache;
import com.ai.ipu.cache.redis.RedisCacheFactory;
import com.ai.ipu.cache.redis.impl.JedisCache;
import com.ai.ipu.cache.redis.impl.JedisClusterCache;
import com.ailk.cache.memcache.MemCacheFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 缓存上层工厂
 * 用于缓存自动选择，通过配置文件读取，默认为redis缓存
 *
 */
public class CacheFactory {
    /**
     * Used only to log when a cache is registered.
     */
    private static final ILogger LOGGER = IpuLoggerFactory.createLogger(CacheFactory.class);
    /**
     * 缓存集合
     */
    private static Map<String, ICache> caches = Collections.synchronizedMap(new HashMap<String, ICache>());

    private CacheFactory() {

    }

    public static enum CacheType {
        mem,
        redis,
        jvm,
        wadeMem,
    }

    /**
     * 获得制定分区的缓存
     *
     * @param type
     * @param cacheName
     * @return
     * @throws Exception
     */
    public static ICache getCache(CacheType type, String cacheName) throws Exception {
        // Lookup is by name alone. The type argument is not compared with the cached entry, so the
        // type first used for a name is the one returned later.
        ICache cache = caches.get(cacheName);
        if (cache == null) {
            // 未找到则新建缓存
            cache = getCache(cache, type, cacheName);
        }
        return cache;
    }
    /**
     * 默认的缓存名称
     */
    public static final String DEFAULT_CACHE_NAME = "redis";

    /**
     * 获得某个分区的缓存
     *
     * @param cacheName
     * @return
     * @throws Exception
     */
    public static ICache getCache(String cacheName) throws Exception {
        // 从配置文件判断采用哪种模式
        String cacheType = IpuCacheConfig.getCacheType(cacheName);
        // 未配置时采用默认类型
        cacheType = cacheType == null ? DEFAULT_CACHE_NAME : cacheType;
        // valueOf needs an exact, case-sensitive enum name. For example, "Redis" or "memcache"
        // throws IllegalArgumentException.
        return getCache(CacheType.valueOf(cacheType), cacheName);
    }

    /**
     * 创建缓存
     *
     * @param type
     * @param cacheName
     * @return
     * @throws Exception
     */
    private static ICache createCache(CacheType type, String cacheName) throws Exception {
        // wadeMem, jvm and redis build a cache. mem reaches the default branch and yields null.
        switch (type) {
            case jvm:
                return new JCache();
            case wadeMem:
                return new WadeMemCache(MemCacheFactory.getCache(cacheName));
            case redis:
                // Any clientType other than "Jedis" (case-insensitive) goes to the cluster client,
                // which may itself return null.
                String clientType = IpuCacheConfig.getCacheDefaultAttr(cacheName, "clientType", "Jedis");
                if ("Jedis".equalsIgnoreCase(clientType)) {
                    return new JedisCache(RedisCacheFactory.getJedis(cacheName));
                } else {
                    return new JedisClusterCache( RedisCacheFactory.getJedisCluster(cacheName));
                }
            default:
                return null;
        }
    }

    /**
     * 判断缓存类型是否是IPU CACHE
     * @param cacheName
     * @return 默认返回false
     * @throws Exception 
     */
    public static boolean isIpuCache(String cacheName) throws Exception {
        Map<String, Object> cacheEntity = IpuCacheConfig.getCacheEntity(cacheName);
        if (cacheEntity != null && !cacheEntity.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * A JedisCache is closed but was never registered, so it stays out of the map. Other caches
     * are only unregistered here, not closed.
     */
    public static void close(String cacheName, ICache cache) throws Exception {
        if (cache == null) {
            return;
        }
        if (cache instanceof JedisCache) {  // 暂时只支持Jedis关闭
            ((JedisCache) cache).close();
        } else {
            if (caches == null || caches.isEmpty()) {
                return;
            } else {
                caches.remove(cacheName);
            }
        }
    }

    /**
     * The lookup is repeated, and creation and registration run, under the class lock. A
     * single-connection Jedis cache is returned unregistered, so each getCache call for such a
     * name borrows a new pooled connection.
     */
    private static ICache getCache(ICache cache, CacheType type, String cacheName) throws Exception {
        synchronized (CacheFactory.class) {
            cache = caches.get(cacheName);
            if (cache != null) {
                return cache;
            }
            cache = createCache(type, cacheName);
            // Jedis单连接不放入缓存集合
            if (!type.equals(CacheType.redis) || !"Jedis".equalsIgnoreCase(IpuCacheConfig.getCacheDefaultAttr(cacheName, "clientType", "Jedis"))) {
                caches.put(cacheName, cache);
                LOGGER.info("初始化缓存" + cacheName + "成功");
            }
        }
        return cache;
    }
}
