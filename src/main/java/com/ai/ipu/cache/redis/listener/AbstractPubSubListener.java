package com.ai.ipu.cache.redis.listener;

import redis.clients.jedis.JedisPubSub;

/**
 * redis订阅监听，使用方继承此类并处理收到的消息
 */
public abstract class AbstractPubSubListener extends JedisPubSub {
}
