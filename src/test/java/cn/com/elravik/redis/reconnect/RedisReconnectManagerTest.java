/*
 * Checks that the reconnect manager publishes one reconnecting event per attempt and gives up
 * after the strategy's limit. It also checks that the manager can be started again, and that
 * stopping it while an attempt is running ends the retries. Each test gets its own instance, so
 * the listener, manager and counter start fresh.
 */
package cn.com.elravik.redis.reconnect;

import cn.com.elravik.redis.RecordingListener;
import cn.com.elravik.redis.event.RedisEventManager;
import cn.com.elravik.redis.event.RedisReconnectingEvent;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RedisReconnectManagerTest {

    private final RecordingListener listener = new RecordingListener();
    private final RedisEventManager eventManager = new RedisEventManager();
    /**
     * The test expects waits of 10, 20 and 30 ms (the doubled 40 is held at 30) and three attempts
     * at most.
     */
    private final RedisReconnectManager manager = new RedisReconnectManager(eventManager,
            new ExponentialBackoffReconnectStrategy(10L, 30L, 2.0, 3));
    private final AtomicInteger attempts = new AtomicInteger();

    RedisReconnectManagerTest() {
        eventManager.addListener(listener);
    }

    @Test
    void stopsAtTheStrategysMaximumAndCanStartAgain() throws Exception {
        // The counter is always positive after incrementing, so every attempt fails.
        manager.startReconnect(this, "local", () -> attempts.incrementAndGet() < 0);
        assertTrue(RecordingListener.await(() -> attempts.get() == 3, 2000));
        // This pause gives a fourth attempt time to appear if the limit were not kept.
        Thread.sleep(200);
        assertEquals(3, attempts.get());
        assertEquals(List.of(10L, 20L, 30L), listener.reconnects.stream().map(e -> e.getWaitTimeMs()).toList());
        assertEquals(List.of(0, 1, 2), listener.reconnects.stream().map(e -> e.getRetryCount()).toList());
        assertEquals(RedisReconnectingEvent.RetryStrategy.EXPONENTIAL_BACKOFF, listener.reconnects.get(0).getRetryStrategy());

        // This attempt succeeds at once, so the restart adds exactly one event, giving four in
        // total.
        manager.startReconnect(this, "local", () -> attempts.incrementAndGet() > 0);
        assertTrue(RecordingListener.await(() -> attempts.get() == 4, 2000));
        Thread.sleep(100);
        assertEquals(4, listener.reconnects.size());
        manager.shutdown();
    }

    @Test
    void stopDuringAnAttemptEndsTheChain() throws Exception {
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);

        manager.startReconnect(this, "local", () -> {
            attempts.incrementAndGet();
            running.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the manager's thread.
                Thread.currentThread().interrupt();
            }
            return false;
        });
        running.await();
        // The stop is called while the first attempt is blocked, so its failure must not schedule
        // another attempt.
        manager.stopReconnect();
        release.countDown();
        Thread.sleep(200);
        assertEquals(1, attempts.get());
        assertEquals(1, listener.reconnects.size());
        manager.shutdown();
    }
}
