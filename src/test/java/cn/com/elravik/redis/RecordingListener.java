/*
 * Stores each callback in a list per event kind, so tests can assert on what a service or factory
 * reported. It can also poll for conditions that another thread makes true.
 */
package cn.com.elravik.redis;

import cn.com.elravik.redis.event.RedisConnectionEvent;
import cn.com.elravik.redis.event.RedisEnvironmentChangeEvent;
import cn.com.elravik.redis.event.RedisErrorEvent;
import cn.com.elravik.redis.event.RedisEventListener;
import cn.com.elravik.redis.event.RedisReconnectingEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helper: records every event it receives, and waits for a condition.
 */
public class RecordingListener implements RedisEventListener {
    /**
     * Copy-on-write lists let the test thread read them while a reconnect thread appends, without
     * locking.
     */
    public final List<RedisConnectionEvent> connects = new CopyOnWriteArrayList<>();
    public final List<RedisConnectionEvent> disconnects = new CopyOnWriteArrayList<>();
    public final List<RedisErrorEvent> errors = new CopyOnWriteArrayList<>();
    public final List<RedisReconnectingEvent> reconnects = new CopyOnWriteArrayList<>();
    public final List<RedisEnvironmentChangeEvent> changes = new CopyOnWriteArrayList<>();

    @Override
    public void onConnect(RedisConnectionEvent event) {
        connects.add(event);
    }

    @Override
    public void onDisconnect(RedisConnectionEvent event) {
        disconnects.add(event);
    }

    @Override
    public void onError(RedisErrorEvent event) {
        errors.add(event);
    }

    @Override
    public void onReconnecting(RedisReconnectingEvent event) {
        reconnects.add(event);
    }

    @Override
    public void onEnvironmentChange(RedisEnvironmentChangeEvent event) {
        changes.add(event);
    }

    /**
     * The condition is checked before the deadline, so a condition that is already true returns
     * true even with timeoutMs 0. Otherwise it is checked again every 20 ms, and the method
     * returns false once the clock passes the deadline; the wait can therefore run past the
     * timeout by up to one sleep.
     */
    public static boolean await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // An interrupt ends the wait early by propagating InterruptedException.
            Thread.sleep(20);
        }
        return true;
    }
}
