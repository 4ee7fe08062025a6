/*
 * Builds default properties for the chosen environment and lets the factory pick the service
 * implementation. It then prints the results of string, hash, list, set and sorted-set commands
 * and closes the service.
 */
package cn.com.elravik.redis.example;

import cn.com.elravik.redis.api.IRedisService;
import cn.com.elravik.redis.config.RedisConfigProperties;
import cn.com.elravik.redis.event.RedisEventManager;
import cn.com.elravik.redis.factory.RedisServiceFactory;
import cn.com.elravik.redis.impl.AbstractRedisServiceImpl;

/**
 * 示例：按环境名（默认 local）取得 IRedisService，执行几个常用命令并打印结果。
 * 运行：mvn -B -q test-compile exec:java [-Dexec.args=aliyun]
 */
public class RedisExample {

    public static void main(String[] args) {
        RedisConfigProperties properties = new RedisConfigProperties();
        // With no argument the local environment is used; any other name goes straight to the
        // factory.
        properties.setEnvironment(args.length > 0 ? args[0] : "local");
        RedisEventManager eventManager = new RedisEventManager();
        IRedisService redis = RedisServiceFactory.createRedisService(properties, eventManager);

        System.out.println("environment: " + properties.getEnvironment() + ", service: " + redis.getClass().getSimpleName());
        System.out.println("ping: " + redis.ping());

        redis.set("example:greeting", "hello");
        System.out.println("get example:greeting = " + redis.get("example:greeting"));

        redis.hSet("example:user", "name", "alice");
        redis.hSet("example:user", "city", "Hangzhou");
        System.out.println("hGetAll example:user = " + redis.hGetAll("example:user"));

        // Deleting the key first keeps reruns repeatable: rPush appends, so a leftover list would
        // grow to a, b, c, a, b, c.
        redis.del("example:queue");
        redis.rPush("example:queue", "a", "b", "c");
        System.out.println("lRange example:queue = " + redis.lRange("example:queue", 0, -1));

        redis.del("example:tags");
        // The duplicate redis is stored once, so the set ends up with two members.
        redis.sAdd("example:tags", "redis", "java", "redis");
        System.out.println("sMembers example:tags = " + redis.sMembers("example:tags"));

        redis.del("example:scores");
        // The members are inserted out of order, but zRange sorts by score, so the test expects
        // [alice, bob, carol].
        redis.zAdd("example:scores", 3, "carol");
        redis.zAdd("example:scores", 1, "alice");
        redis.zAdd("example:scores", 2, "bob");
        System.out.println("zRange example:scores = " + redis.zRange("example:scores", 0, -1));

        ((AbstractRedisServiceImpl) redis).destroy();
    }
}
