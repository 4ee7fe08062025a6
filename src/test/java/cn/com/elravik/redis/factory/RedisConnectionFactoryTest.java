/*
 * Tests the connection factory against real Redis servers: pool pre-warming, environment switching
 * and its events, closing, and background reconnection once an unreachable server starts. The
 * tests need a shared server on localhost:6379, and the reconnect test also needs redis-server on
 * the path. Each test checks the factory's work through the events a RecordingListener captures.
 */
package cn.com.elravik.redis.factory;

import cn.com.elravik.redis.RecordingListener;
import cn.com.elravik.redis.config.RedisConfigProperties;
import cn.com.elravik.redis.event.RedisEventManager;
import cn.com.elravik.redis.exception.RedisConnectionException;
import cn.com.elravik.redis.exception.RedisEnvironmentException;

import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

import static org.junit.jupiter.api.Assertions.*;

class RedisConnectionFactoryTest {

    private final RecordingListener listener = new RecordingListener();
    private final RedisEventManager eventManager = new RedisEventManager();
    private final RedisConfigProperties properties = new RedisConfigProperties();

    RedisConnectionFactoryTest() {
        eventManager.addListener(listener);
    }

    /**
     * Reads connected_clients from INFO clients. substring(18) skips the 18-character prefix
     * connected_clients:, and orElseThrow fails if that line is absent.
     */
    private static long connectedClients() {
        try (Jedis jedis = new Jedis("localhost", 6379)) {
            return jedis.info("clients").lines().filter(line -> line.startsWith("connected_clients:"))
                    .mapToLong(line -> Long.parseLong(line.substring(18).trim())).findFirst().orElseThrow();
        }
    }

    @Test
    void connectsPreWarmsSwitchesAndCloses() {
        properties.getLocal().getPool().setPreWarm(true);
        properties.getLocal().getPool().setMinIdle(3);
        long before = connectedClients();
        RedisConnectionFactory factory = new RedisConnectionFactory(properties, eventManager);
        // The check is at least three, not exactly three, because other clients may connect to the
        // shared server in the meantime.
        assertTrue(connectedClients() - before >= 3);
        // Construction alone fires one connect event.
        assertEquals(1, listener.connects.size());
        try (Jedis jedis = factory.getConnection()) {
            assertEquals("PONG", jedis.ping());
        }
        // In local mode there is no cluster connection to hand out.
        assertThrows(RedisConnectionException.class, factory::getClusterConnection);

        // Switching to the current environment does nothing and fires no change event.
        factory.switchEnvironment("local");
        assertTrue(listener.changes.isEmpty());
        assertThrows(RedisEnvironmentException.class, () -> factory.switchEnvironment(""));
        assertThrows(RedisEnvironmentException.UndefinedEnvironmentException.class,
                () -> factory.switchEnvironment("tencent"));

        // The factory writes the new name into the same properties object the test passed in, and
        // fires one disconnect for the old pool.
        factory.switchEnvironment("aliyun");
        assertEquals("aliyun", properties.getEnvironment());
        assertEquals(1, listener.changes.size());
        assertEquals("local", listener.changes.get(0).getOldEnvironment());
        assertEquals("aliyun", listener.changes.get(0).getNewEnvironment());
        assertEquals(1, listener.disconnects.size());
        try (Jedis jedis = factory.getConnection()) {
            assertEquals("PONG", jedis.ping());
        }

        // close fires a second disconnect; afterwards getConnection throws instead of reopening.
        factory.close();
        assertEquals(2, listener.disconnects.size());
        assertThrows(RedisConnectionException.class, factory::getConnection);
    }

    @Test
    void reconnectsWithGrowingWaitsOnceRedisAnswers() throws Exception {
        int port;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so every connection attempt is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        properties.getLocal().setPort(port);
        properties.getLocal().getPool().setPreWarm(true);
        // Pre-warming one connection makes construction try to connect at once; that fails and
        // starts the reconnect attempts.
        properties.getLocal().getPool().setMinIdle(1);
        RedisConnectionFactory factory = new RedisConnectionFactory(properties, eventManager);
        Process redis = null;
        try {
            assertThrows(RedisConnectionException.class, factory::getConnection);
            assertTrue(RecordingListener.await(() -> listener.reconnects.size() >= 2, 5000));
            // The waits grow from 1000 to 2000 ms between the first two attempts.
            assertEquals(List.of(1000L, 2000L),
                    listener.reconnects.stream().limit(2).map(e -> e.getWaitTimeMs()).toList());
            assertTrue(listener.connects.isEmpty());

            // Snapshots and append-only logging are turned off so the throwaway server writes no
            // files; its output is discarded.
            redis = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
                    "--save", "", "--appendonly", "no").redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // The connection must come up through the background loop, since the test makes no
            // call until the connect event arrives.
            assertTrue(RecordingListener.await(() -> !listener.connects.isEmpty(), 10000));
            try (Jedis jedis = factory.getConnection()) {
                assertEquals("PONG", jedis.ping());
            }
        } finally {
            factory.close();
            if (redis != null) {
                redis.destroy();
            }
        }
    }

    @Test
    void failedSwitchKeepsTheOldEnvironment() throws Exception {
        // The factory starts in aliyun, while the local port points at nothing.
        properties.setEnvironment("aliyun");
        try (ServerSocket socket = new ServerSocket(0)) {
            properties.getLocal().setPort(socket.getLocalPort());
        }
        properties.getLocal().getPool().setPreWarm(true);
        properties.getLocal().getPool().setMinIdle(1);
        RedisConnectionFactory factory = new RedisConnectionFactory(properties, eventManager);
        try {
            // The switch fails without throwing: the old name is kept and no change event fires.
            factory.switchEnvironment("local");
            assertEquals("aliyun", properties.getEnvironment());
            assertTrue(listener.changes.isEmpty());
            // A second connect event shows that the aliyun connection is restored after the failed
            // switch.
            assertTrue(RecordingListener.await(() -> listener.connects.size() == 2, 5000));
            try (Jedis jedis = factory.getConnection()) {
                assertEquals("PONG", jedis.ping());
            }
        } finally {
            factory.close();
        }
    }
}
