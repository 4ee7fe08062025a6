/*
 * Tests the local service command by command, using default properties that point at
 * localhost:6379. It also covers transactions, pipelines, scripts, error events, concurrent use
 * and shutdown. A subclass reaches the protected transaction and pipeline fields so it can queue
 * commands between the open and close calls. Each test starts with its {t} keys removed and ends
 * by destroying the service.
 */
package cn.com.elravik.redis.impl;

import cn.com.elravik.redis.RecordingListener;
import cn.com.elravik.redis.config.RedisConfigProperties;
import cn.com.elravik.redis.event.RedisEventManager;
import cn.com.elravik.redis.exception.RedisCommandException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.exceptions.JedisDataException;

import static org.junit.jupiter.api.Assertions.*;

class LocalRedisServiceImplTest {

    /**
     * Queues commands on the protected transaction and pipeline, as a service subclass does.
     */
    static class QueueingService extends LocalRedisServiceImpl {
        QueueingService(RedisConfigProperties properties, RedisEventManager eventManager) {
            super(properties, eventManager);
        }

        /**
         * Uses the transaction when one is open and otherwise the pipeline, so callers must open
         * one of them first.
         */
        void queueSet(String key, String value) {
            if (transaction != null) {
                transaction.set(key, value);
            } else {
                pipeline.set(key, value);
            }
        }
    }

    private final RecordingListener listener = new RecordingListener();
    private QueueingService redis;

    @BeforeEach
    void setUp() {
        RedisEventManager eventManager = new RedisEventManager();
        eventManager.addListener(listener);
        redis = new QueueingService(new RedisConfigProperties(), eventManager);
        // Clears leftovers from earlier runs, since the server outlives each test.
        for (String key : redis.keys("{t}*")) {
            redis.del(key);
        }
    }

    @AfterEach
    void tearDown() {
        // This runs after every test, including destroyClosesConnectionAndFactory, so calling
        // destroy on an already destroyed service must not throw.
        redis.destroy();
    }

    @Test
    void stringsAndHashes() {
        assertTrue(redis.set("{t}s", "v"));
        assertEquals("v", redis.get("{t}s"));
        assertTrue(redis.exists("{t}s"));
        // -1 means the key exists but has no expiry.
        assertEquals(-1, redis.ttl("{t}s"));
        assertEquals(1, redis.expire("{t}s", 100));
        assertTrue(redis.setEx("{t}e", "x", 50));
        assertTrue(redis.ttl("{t}e") > 0);
        assertTrue(redis.del("{t}s"));
        // Deleting a missing key returns false.
        assertFalse(redis.del("{t}s"));
        assertNull(redis.get("{t}s"));

        assertTrue(redis.hSet("{t}h", "a", "1"));
        // Overwriting an existing field still returns true.
        assertTrue(redis.hSet("{t}h", "a", "2"));
        redis.hSet("{t}h", "b", "3");
        assertEquals("2", redis.hGet("{t}h", "a"));
        assertEquals(Map.of("a", "2", "b", "3"), redis.hGetAll("{t}h"));
        assertEquals(Set.of("a", "b"), redis.hKeys("{t}h"));
        assertEquals(2, redis.hVals("{t}h").size());
        // Only the existing field a is counted; z is ignored.
        assertEquals(1, redis.hDel("{t}h", "a", "z"));
        assertFalse(redis.hExists("{t}h", "a"));
        assertEquals(1, redis.hLen("{t}h"));
    }

    @Test
    void listsAndSets() {
        // rPush and then lPush leave a, b, c; lSet then replaces index 1, giving a, B, c.
        assertEquals(2, redis.rPush("{t}l", "b", "c"));
        assertEquals(3, redis.lPush("{t}l", "a"));
        assertTrue(redis.lSet("{t}l", 1, "B"));
        assertEquals(List.of("a", "B", "c"), redis.lRange("{t}l", 0, -1));
        // Index -1 refers to the last element.
        assertEquals("c", redis.lIndex("{t}l", -1));
        assertEquals("a", redis.lPop("{t}l"));
        assertEquals("c", redis.rPop("{t}l"));
        // Count 0 removes every B; with both ends already popped, the list is now empty, so lLen
        // is 0.
        assertEquals(1, redis.lRem("{t}l", 0, "B"));
        assertEquals(0, redis.lLen("{t}l"));

        assertEquals(3, redis.sAdd("{t}a", "1", "2", "3"));
        redis.sAdd("{t}b", "2", "3", "4");
        // The intersection of {1,2,3} and {2,3,4} is {2,3}; the union adds 1 and 4, and the
        // difference keeps only 1.
        assertEquals(Set.of("2", "3"), redis.sInter("{t}a", "{t}b"));
        assertEquals(Set.of("1", "2", "3", "4"), redis.sUnion("{t}a", "{t}b"));
        assertEquals(Set.of("1"), redis.sDiff("{t}a", "{t}b"));
        assertEquals(1, redis.sRem("{t}a", "1"));
        assertFalse(redis.sIsMember("{t}a", "1"));
        assertEquals(Set.of("2", "3"), redis.sMembers("{t}a"));
        assertEquals(2, redis.sCard("{t}a"));
    }

    @Test
    void sortedSetsKeepRankOrder() {
        redis.zAdd("{t}z", 3, "carol");
        redis.zAdd("{t}z", 1, "alice");
        redis.zAdd("{t}z", 0.5, "dave");
        // Adding a new member returns 1.
        assertEquals(1, redis.zAdd("{t}z", 2, "bob"));
        // Members are ordered by score (0.5, 1, 2, 3), not by insertion order.
        assertEquals(List.of("dave", "alice", "bob", "carol"), List.copyOf(redis.zRange("{t}z", 0, -1)));
        assertEquals(List.of("carol", "bob"), List.copyOf(redis.zRevRange("{t}z", 0, 1)));
        assertEquals(List.of("alice", "bob", "carol"), List.copyOf(redis.zRangeByScore("{t}z", 1, 3)));
        // zRevRangeByScore takes max before min: 2 then 1 returns bob, alice.
        assertEquals(List.of("bob", "alice"), List.copyOf(redis.zRevRangeByScore("{t}z", 2, 1)));
        assertEquals(2.0, redis.zScore("{t}z", "bob"));
        // A missing member reads as 0.0, not null.
        assertEquals(0.0, redis.zScore("{t}z", "nobody"));
        assertEquals(1, redis.zRem("{t}z", "dave"));
        assertEquals(3, redis.zCard("{t}z"));
    }

    @Test
    void transactionsAndPipelines() {
        // Closing a transaction or pipeline that was never opened throws.
        assertThrows(RedisCommandException.class, redis::exec);
        assertThrows(RedisCommandException.class, redis::discard);
        assertThrows(RedisCommandException.class, redis::sync);

        redis.multi();
        redis.queueSet("{t}tx", "1");
        redis.exec();
        assertEquals("1", redis.get("{t}tx"));

        redis.multi();
        redis.queueSet("{t}gone", "1");
        // discard drops the queued set, so the key never appears.
        redis.discard();
        assertFalse(redis.exists("{t}gone"));

        redis.pipeline();
        redis.queueSet("{t}p", "2");
        redis.sync();
        assertEquals("2", redis.get("{t}p"));
        // sync leaves no transaction open, so exec fails again.
        assertThrows(RedisCommandException.class, redis::exec);
    }

    @Test
    void scriptsKeysAndServerCommands() {
        // eval returns the script's status reply as the string OK.
        assertEquals("OK", redis.eval("return redis.call('set', KEYS[1], ARGV[1])", List.of("{t}k"), List.of("v")));
        assertEquals(Set.of("{t}k"), redis.keys("{t}*"));
        assertEquals("string", redis.type("{t}k"));
        assertTrue(redis.memoryUsage("{t}k") > 0);
        // A missing key reports 0 bytes.
        assertEquals(0, redis.memoryUsage("{t}missing"));
        assertTrue(redis.ping());
        // flushDB and flushAll clear the whole database and the whole server, not only the {t}
        // keys, so these tests must not share a server holding data that matters.
        assertTrue(redis.flushDB());
        assertFalse(redis.exists("{t}k"));
        redis.set("{t}k", "v");
        assertTrue(redis.flushAll());
        assertFalse(redis.exists("{t}k"));
    }

    @Test
    void failingCommandThrowsAndFiresErrorEvent() {
        redis.set("{t}s", "x");
        RedisCommandException.ExecutionException e =
                assertThrows(RedisCommandException.ExecutionException.class, () -> redis.lPush("{t}s", "a"));
        // The client's JedisDataException is kept as the cause.
        assertInstanceOf(JedisDataException.class, e.getCause());
        assertEquals(1, listener.errors.size());
        // Exactly one error event is recorded, and it holds the same underlying cause.
        assertSame(e.getCause(), listener.errors.get(0).getThrowable().getCause());
        // The failed command left the string value unchanged.
        assertEquals("x", redis.get("{t}s"));
    }

    @Test
    void threadsShareOneServiceSafely() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(8);
        List<Future<?>> results = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Each thread owns one key, so every get must return that thread's last write; any
            // mix-up between threads would show up as a wrong value.
            String key = "{t}c" + i;
            results.add(threads.submit(() -> {
                for (int j = 0; j < 200; j++) {
                    redis.set(key, key + j);
                    assertEquals(key + j, redis.get(key));
                }
            }));
        }
        for (Future<?> result : results) {
            // Assertion failures inside the tasks surface only here, wrapped in
            // ExecutionException, which is why each future is awaited.
            result.get(30, TimeUnit.SECONDS);
        }
        threads.shutdown();
    }

    @Test
    void destroyClosesConnectionAndFactory() {
        // After init, exactly one connect event is recorded.
        redis.init();
        assertEquals(1, listener.connects.size());
        assertTrue(redis.ping());
        redis.destroy();
        // destroy clears the protected connection field and fires one disconnect; later commands
        // fail with ExecutionException.
        assertNull(redis.jedis);
        assertEquals(1, listener.disconnects.size());
        assertThrows(RedisCommandException.ExecutionException.class, () -> redis.get("{t}s"));
    }
}
