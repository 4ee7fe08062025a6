/*
 * Runs the same read-back checks against the aliyun service in both standard and cluster mode, and
 * checks that cluster mode refuses transactions and pipelines. Every key carries the {a} hash tag,
 * so in cluster mode all keys land in one slot and multi-key commands such as sInter and eval
 * still work.
 */
package cn.com.elravik.redis.impl;

import cn.com.elravik.redis.RecordingListener;
import cn.com.elravik.redis.config.RedisConfigProperties;
import cn.com.elravik.redis.event.RedisEventManager;
import cn.com.elravik.redis.exception.RedisCommandException;
import cn.com.elravik.redis.factory.RedisServiceFactory;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.*;

class AliyunRedisServiceImplTest {

    private final RecordingListener listener = new RecordingListener();

    private AbstractRedisServiceImpl create(String mode) {
        RedisConfigProperties properties = new RedisConfigProperties();
        properties.setEnvironment("aliyun");
        properties.getAliyun().setMode(mode);
        RedisEventManager eventManager = new RedisEventManager();
        eventManager.addListener(listener);
        AbstractRedisServiceImpl redis = (AbstractRedisServiceImpl) RedisServiceFactory.createRedisService(properties, eventManager);
        // Removes {a} keys left by earlier runs, so the counts and the final keys check start
        // empty.
        for (String key : redis.keys("{a}*")) {
            redis.del(key);
        }
        return redis;
    }

    @ParameterizedTest
    @ValueSource(strings = {"STANDARD", "cluster"})
    void whatIsWrittenIsReadBack(String mode) {
        AbstractRedisServiceImpl redis = create(mode);
        assertTrue(redis.ping());
        assertTrue(redis.set("{a}s", "1"));
        assertEquals("1", redis.get("{a}s"));
        assertEquals("string", redis.type("{a}s"));
        assertTrue(redis.memoryUsage("{a}s") > 0);
        redis.hSet("{a}h", "f", "old");
        // Overwriting an existing field still returns true, so the result means success rather
        // than a newly created field.
        assertTrue(redis.hSet("{a}h", "f", "v"));
        assertEquals(Map.of("f", "v"), redis.hGetAll("{a}h"));
        assertEquals(2, redis.rPush("{a}l", "x", "y"));
        assertEquals(List.of("x", "y"), redis.lRange("{a}l", 0, -1));
        redis.sAdd("{a}a", "1", "2");
        redis.sAdd("{a}b", "2", "3");
        assertEquals(Set.of("2"), redis.sInter("{a}a", "{a}b"));
        redis.zAdd("{a}z", 2, "bob");
        redis.zAdd("{a}z", 1, "alice");
        redis.zAdd("{a}z", 3, "carol");
        assertEquals(List.of("alice", "bob", "carol"), List.copyOf(redis.zRange("{a}z", 0, -1)));
        // Lua numbers come back as Long: hlen is 1, plus 1 gives 2.
        assertEquals(2L, redis.eval("return redis.call('hlen', KEYS[1]) + 1", List.of("{a}h"), List.of()));
        assertEquals(Set.of("{a}s", "{a}h", "{a}l", "{a}a", "{a}b", "{a}z"), redis.keys("{a}*"));

        // lPush on a string key fails. The error event's throwable wraps the same cause as the
        // thrown exception, and it is the first error recorded, so the earlier commands fired no
        // error events.
        RedisCommandException.ExecutionException e =
                assertThrows(RedisCommandException.ExecutionException.class, () -> redis.lPush("{a}s", "x"));
        assertSame(e.getCause(), listener.errors.get(0).getThrowable().getCause());

        redis.destroy();
        // destroy fires exactly one disconnect.
        assertEquals(1, listener.disconnects.size());
    }

    @Test
    void standardModeRunsTransactionsAndPipelines() {
        AbstractRedisServiceImpl redis = create("STANDARD");
        // An empty transaction and an empty pipeline complete without error, and plain commands
        // still work afterwards.
        redis.multi();
        redis.exec();
        redis.pipeline();
        redis.sync();
        assertEquals("v", redis.set("{a}t", "v") ? redis.get("{a}t") : null);
        redis.destroy();
    }

    @Test
    void clusterModeRefusesTransactionsAndPipelines() {
        AbstractRedisServiceImpl redis = create("CLUSTER");
        // Cluster mode rejects both with ExecutionException instead of running them.
        assertThrows(RedisCommandException.ExecutionException.class, redis::multi);
        assertThrows(RedisCommandException.ExecutionException.class, redis::pipeline);
        redis.destroy();
    }
}
