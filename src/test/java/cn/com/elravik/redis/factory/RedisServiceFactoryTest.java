/*
 * Checks which service class the factory builds for each environment name, and which names it
 * reports as supported.
 */
package cn.com.elravik.redis.factory;

import cn.com.elravik.redis.api.IRedisService;
import cn.com.elravik.redis.config.RedisConfigProperties;
import cn.com.elravik.redis.event.RedisEventManager;
import cn.com.elravik.redis.impl.AbstractRedisServiceImpl;
import cn.com.elravik.redis.impl.AliyunRedisServiceImpl;
import cn.com.elravik.redis.impl.LocalRedisServiceImpl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RedisServiceFactoryTest {

    private static IRedisService create(String environment) {
        RedisConfigProperties properties = new RedisConfigProperties();
        properties.setEnvironment(environment);
        return RedisServiceFactory.createRedisService(properties, new RedisEventManager());
    }

    @Test
    void createsTheServiceOfEachEnvironment() {
        // Only aliyun gets the aliyun service; local and unknown names such as other get the local
        // one. Each service is destroyed afterwards to release its connections.
        for (String environment : new String[] {"local", "aliyun", "other"}) {
            IRedisService service = create(environment);
            assertEquals("aliyun".equals(environment) ? AliyunRedisServiceImpl.class : LocalRedisServiceImpl.class,
                    service.getClass());
            ((AbstractRedisServiceImpl) service).destroy();
        }
        // Named but unsupported clouds are rejected at creation with
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> create("huawei"));
        assertThrows(UnsupportedOperationException.class, () -> create("tencent"));
    }

    @Test
    void supportsLocalAndAliyunOnly() {
        // Names match regardless of case, yet other is reported as unsupported even though create
        // accepts it.
        assertTrue(RedisServiceFactory.isSupportedEnvironment("LOCAL"));
        assertTrue(RedisServiceFactory.isSupportedEnvironment("aliyun"));
        assertFalse(RedisServiceFactory.isSupportedEnvironment("huawei"));
        assertFalse(RedisServiceFactory.isSupportedEnvironment("other"));
    }
}
