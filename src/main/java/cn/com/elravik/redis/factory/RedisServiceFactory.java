/*
 * Chooses an IRedisService implementation from the configured environment name, matched
 * case-insensitively. "local" and "aliyun" map to their implementations, "huawei" and "tencent"
 * throw UnsupportedOperationException, and any other name falls back to the local implementation
 * with a warning. isSupportedEnvironment uses the same matching and returns true only for local
 * and aliyun.
 */
package cn.com.elravik.redis.factory;

import cn.com.elravik.redis.api.IRedisService;
import cn.com.elravik.redis.config.RedisConfigProperties;
import cn.com.elravik.redis.event.RedisEventManager;
import cn.com.elravik.redis.impl.AliyunRedisServiceImpl;
import cn.com.elravik.redis.impl.LocalRedisServiceImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisServiceFactory {
    private static final Logger log = LoggerFactory.getLogger(RedisServiceFactory.class);
    
    /**
     * 根据环境配置创建对应的Redis服务实现
     * 
     * @param redisProperties Redis配置属性
     * @param eventManager 事件管理器
     * @return IRedisService实现类
     */
    public static IRedisService createRedisService(RedisConfigProperties redisProperties, RedisEventManager eventManager) {
        String environment = redisProperties.getEnvironment();
        log.info("创建Redis服务实例，环境: {}", environment);
        
        // A null environment throws NullPointerException at toLowerCase; "ALIYUN" selects the
        // aliyun implementation.
        switch (environment.toLowerCase()) {
            case "local":
                return new LocalRedisServiceImpl(redisProperties, eventManager);
            case "aliyun":
                return new AliyunRedisServiceImpl(redisProperties, eventManager);
            case "huawei":
                // 预留给华为云Redis服务
                throw new UnsupportedOperationException("华为云Redis服务暂未实现");
            case "tencent":
                // 预留给腾讯云Redis服务
                throw new UnsupportedOperationException("腾讯云Redis服务暂未实现");
            // An unknown name such as "redis" still returns a local service here, although
            // isSupportedEnvironment reports it as unsupported.
            default:
                log.warn("未知的Redis环境: {}，使用本地环境", environment);
                return new LocalRedisServiceImpl(redisProperties, eventManager);
        }
    }
    
    /**
     * 判断环境是否支持
     * 
     * @param environment 环境名称
     * @return 是否支持
     */
    public static boolean isSupportedEnvironment(String environment) {
        // The name is lowercased first, so "Local" counts as supported; a null name throws
        // NullPointerException.
        switch (environment.toLowerCase()) {
            case "local":
            case "aliyun":
                return true;
            case "huawei":
            case "tencent":
                return false; // 暂不支持
            default:
                return false;
        }
    }
}
