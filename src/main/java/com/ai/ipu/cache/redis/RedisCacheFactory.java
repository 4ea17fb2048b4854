/*
 * Builds Redis clients for a named cache from IpuCacheConfig. getJedis borrows a connection from a
 * per-name JedisPool, which is created on first use and kept in a static map; getJedisCluster
 * builds a new JedisCluster on every call. Both paths share createPoolConfig for pool sizes and
 * read servers, timeouts and an optional auth password from the same config entry. The clientType
 * attribute picks the path, and each getter returns null when that attribute names the other kind.
 */
package com.ai.ipu.cache.redis;

import com.ai.ipu.cache.config.IpuCacheConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.jsoup.helper.StringUtil;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * 创建redis缓存提供工厂类(静态类)<br>
 */
public class RedisCacheFactory {
    /**
     * One pool a cache name, built from that name's config when it is first requested.
     */
    private static Map<String, JedisPool> pools = new HashMap<String, JedisPool>();
    /**
     * 默认的连接池大小
     */
    private static final int DEFAULT_POOL_SIZE = 8;
    /**
     * 默认的最大空闲资源数
     */
    private static final int DEFAULT_MAX_IDLE = 8;
    /**
     * 默认的最小空闲资源数
     */
    private static final int DEFAULT_MIN_IDLE = 1;
    /**
     * 默认的超时时间，ms
     */
    private static final int DEFAULT_SO_TIMEOUT = 5000;
    /**
     * 默认的连接超时时间，ms
     */
    private static final int DEFAULT_CONN_TIMEOUT = 5000;
    /**
     * 默认的最大尝试次数
     */
    private static final int DEFAULT_MAX_ATTEMPTS = 3;
    /**
     * 锁对象<br>
     * 采用可重入锁的方式，而不是采用同步锁<br>
     */
    protected static ReentrantLock reLock = new ReentrantLock();

    private RedisCacheFactory() {

    }

    /**
     * 获取Redis集群提供对象 <br>
     * 每次调用均新建对象<br>
     *
     * @return Redis集群提供对象
     * @throws Exception
     *             抛出异常信息
     */
    public static JedisCluster getJedisCluster(String cacheName) throws Exception {
        // As in CacheFactory, any clientType other than "Jedis" (case-insensitive) is a cluster.
        String clientType = IpuCacheConfig.getCacheDefaultAttr(cacheName, "clientType", "JedisCluster");
        if ("Jedis".equalsIgnoreCase(clientType)) {
            // A single-node client type yields null, so a caller must check clientType first;
            // CacheFactory only reaches this method for non-Jedis types.
            return null;
        } else {
            return createJedisCluster(cacheName);
        }
    }
    
    public static JedisCluster createJedisCluster(String cacheName) throws Exception {
        List<Map<String, String>> serverList = IpuCacheConfig.getCacheServers(cacheName);
        if (serverList != null && !serverList.isEmpty()) {
            // 集群ip port等赋值
            Set<HostAndPort> nodes = new HashSet<>();
            // Each server entry needs "ip" and "port"; a missing or non-numeric port makes
            // parseInt throw NumberFormatException, and duplicate host:port pairs collapse into
            // one node in the HashSet.
            for (int i = 0; i < serverList.size(); i++) {
                Map<String, String> server = serverList.get(i);
                nodes.add(new HostAndPort(server.get("ip"), Integer.parseInt(server.get("port"))));
            }
            // 连接池配置
            JedisPoolConfig config = createPoolConfig(cacheName);
            // 超时时间赋值
            int soTimeout = DEFAULT_SO_TIMEOUT;
            int connTimeout = DEFAULT_CONN_TIMEOUT;
            int maxAttempts = DEFAULT_MAX_ATTEMPTS;
            String strSoTimeout = IpuCacheConfig.getCacheAttr(cacheName, "soTimeout");// 超时时间
            String strConnTimeout = IpuCacheConfig.getCacheAttr(cacheName, "connTimeout");// 连接时间
            String strMaxAttempts = IpuCacheConfig.getCacheAttr(cacheName, "maxAttempts");// 最大尝试次数
            // Blank or absent attributes keep the defaults of 5000 ms and 3 attempts; e.g.
            // soTimeout "2000" gives a 2000 ms socket timeout while connTimeout stays 5000.
            if (!StringUtil.isBlank(strSoTimeout)) {
                soTimeout = Integer.parseInt(strSoTimeout);
            }
            if (!StringUtil.isBlank(strConnTimeout)) {
                connTimeout = Integer.parseInt(strConnTimeout);
            }
            if (!StringUtil.isBlank(strMaxAttempts)) {
                maxAttempts = Integer.parseInt(strMaxAttempts);
            }
            // 密码
            String auth = IpuCacheConfig.getCacheAttr(cacheName, "auth");
            // A blank auth selects the constructor without a password, so no empty password is
            // passed to the cluster.
            if (StringUtil.isBlank(auth)) {
                return new JedisCluster(nodes, connTimeout, soTimeout, maxAttempts, config);
            } else {
                return new JedisCluster(nodes, connTimeout, soTimeout, maxAttempts, auth, config);
            }
        } else {
            // A null or empty server list for this name fails here before any node or pool config
            // is built.
            throw new IllegalArgumentException("请确认server是否配置正确");
        }
    }

    /**
     * 获取Redis提供对象 <br>
     * 从连接池中获取<br>
     *
     * @return Redis提供对象
     * @throws Exception
     *             抛出异常信息
     */
    public static Jedis getJedis(String cacheName) throws Exception {
        String clientType = IpuCacheConfig.getCacheDefaultAttr(cacheName, "clientType", "Jedis");
        if (!"Jedis".equalsIgnoreCase(clientType)) {
            return null;
        } else {
            // The assert is checked only when the JVM runs with assertions enabled; it rejects a
            // re-entrant call from a thread that already holds reLock.
            assert !reLock.isHeldByCurrentThread(); // 该方法不支持重复调用
            // Holding reLock makes the check-then-create in getJedisPool run one thread at a time,
            // so concurrent first calls for a name build a single pool.
            reLock.lock(); // Jedis采用线程安全方式
            try {
                JedisPool pool = getJedisPool(cacheName);
                // The borrowed connection belongs to the caller until closed; because the pool
                // config does not block when exhausted, the ninth concurrent borrow under the
                // default size of 8 fails at once.
                return pool.getResource();
            } finally {
                reLock.unlock();
            }
        }
    }

    /**
     * 获取Redis提供对象池 <br>
     * 对象池为静态共享<br>
     *
     * @return Redis提供对象池
     * @throws Exception
     *             抛出异常信息
     */
    public static JedisPool getJedisPool(String cacheName) throws Exception {
        // pools is a plain HashMap; its lookup and put are serialized only when this is reached
        // through getJedis under reLock.
        JedisPool pool = pools.get(cacheName);
        if (pool == null) {
            pool = createJedisPool(cacheName);
            pools.put(cacheName, pool);
        }
        return pool;
    }

    /**
     * 创建Redis服务提供对象 <br>
     *
     * @param cacheName
     *            缓存名称
     * @return 创建Redis服务提供对象
     * @throws Exception
     *             抛出异常信息
     */
    private static JedisPool createJedisPool(String cacheName) throws Exception {
        List<Map<String, String>> serverList = IpuCacheConfig.getCacheServers(cacheName);
        // Only the first configured server is used for a single-node pool; any further entries are
        // ignored.
        if (serverList != null && !serverList.isEmpty()) {
            // 服务ip port等赋值
            Map<String, String> server = serverList.get(0);
            // 连接池配置
            JedisPoolConfig config = createPoolConfig(cacheName);
            // 超时时间赋值
            int connTimeout = DEFAULT_CONN_TIMEOUT;
            // Only connTimeout is read for a pool, and it is passed as JedisPool's single timeout
            // argument; soTimeout and maxAttempts apply to the cluster path.
            String strConnTimeout = IpuCacheConfig.getCacheAttr(cacheName, "connTimeout");// 连接时间
            if (!StringUtil.isBlank(strConnTimeout)) {
                connTimeout = Integer.parseInt(strConnTimeout);
            }
            String host = server.get("ip");
            int port = Integer.parseInt(server.get("port"));
            // 密码
            String auth = IpuCacheConfig.getCacheAttr(cacheName, "auth");
            if (StringUtil.isBlank(auth)) {
                return new JedisPool(config, host, port, connTimeout);
            } else {
                return new JedisPool(config, host, port, connTimeout, auth);
            }
        } else {
            throw new IllegalArgumentException("请确认server是否配置正确");
        }
    }

    /**
     * 创建连接池<br>
     *
     * @param cacheName
     *            缓存名称
     * @return 创建连接池配置信息
     * @throws Exception
     *             抛出异常信息
     */
    private static JedisPoolConfig createPoolConfig(String cacheName) throws Exception {
        JedisPoolConfig config = new JedisPoolConfig();
        config.setBlockWhenExhausted(false); // 不设置超时时间, 当连接池耗尽， 则返回耗尽异常
        // 连接池大小配置
        int poolSize = DEFAULT_POOL_SIZE;
        int maxIdle = DEFAULT_MAX_IDLE;
        int minIdle = DEFAULT_MIN_IDLE;
        String strPoolSize = IpuCacheConfig.getCacheAttr(cacheName, "poolSize");
        String strMaxIdle = IpuCacheConfig.getCacheAttr(cacheName, "maxIdle");
        String strMinIdle = IpuCacheConfig.getCacheAttr(cacheName, "minIdle");
        // With no attributes the pool gets maxTotal 8, maxIdle 8, minIdle 1; poolSize "20" raises
        // maxTotal to 20 while the idle limits stay at their defaults, and non-numeric values
        // throw NumberFormatException.
        if (!StringUtil.isBlank(strPoolSize)) {
            poolSize = Integer.parseInt(strPoolSize);
        }
        if (!StringUtil.isBlank(strMaxIdle)) {
            maxIdle = Integer.parseInt(strMaxIdle);
        }
        if (!StringUtil.isBlank(strMinIdle)) {
            minIdle = Integer.parseInt(strMinIdle);
        }
        config.setMaxTotal(poolSize);
        config.setMaxIdle(maxIdle);
        config.setMinIdle(minIdle);
        // 当调用borrow Object方法时，是否进行有效性检查
        config.setTestOnBorrow(false);
        // 当调用return Object方法时，是否进行有效性检查
        config.setTestOnReturn(false);
        // 在空闲时检查有效性
        config.setTestWhileIdle(true);
        return config;
    }
}
