package cn.com.elravik.redis.impl;

import cn.com.elravik.redis.config.RedisConfigProperties;
import cn.com.elravik.redis.event.RedisEventManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地Redis服务实现类
 * <p>
 * Adds only an init log line and the service label; all other behaviour comes from
 * AbstractRedisServiceImpl.
 * </p>
 */
public class LocalRedisServiceImpl extends AbstractRedisServiceImpl {
    
    private static final Logger log = LoggerFactory.getLogger(LocalRedisServiceImpl.class);
    
    public LocalRedisServiceImpl(RedisConfigProperties redisProperties, RedisEventManager eventManager) {
        super(redisProperties, eventManager);
    }
    
    @Override
    protected void onInit() {
        log.info("本地Redis服务初始化完成");
    }
    
    @Override
    protected String getServiceName() {
        return "本地";
    }
}
