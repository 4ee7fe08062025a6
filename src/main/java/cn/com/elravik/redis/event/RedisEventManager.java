/*
 * Passes each event to every registered listener, with one fire method for each listener callback.
 * Listeners are called in the order they were registered, on the caller's thread.
 */
package cn.com.elravik.redis.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Redis事件管理器
 * 把事件分发给每个已注册的监听器，构造时已注册默认的日志监听器
 */
public class RedisEventManager {

    /**
     * 事件也会从重连线程触发，因此使用线程安全的列表
     */
    private final List<RedisEventListener> listeners = new CopyOnWriteArrayList<>();

    public RedisEventManager() {
        // The default listener is registered first, so it sees each event before any listener
        // added later.
        listeners.add(new DefaultRedisEventListener());
    }

    public void addListener(RedisEventListener listener) {
        listeners.add(listener);
    }

    public void fireConnectEvent(RedisConnectionEvent event) {
        // forEach walks a snapshot of the list, so a listener added during dispatch misses the
        // current event. An exception thrown by one listener stops the remaining listeners and
        // reaches the caller.
        listeners.forEach(listener -> listener.onConnect(event));
    }

    public void fireDisconnectEvent(RedisConnectionEvent event) {
        listeners.forEach(listener -> listener.onDisconnect(event));
    }

    public void fireErrorEvent(RedisErrorEvent event) {
        listeners.forEach(listener -> listener.onError(event));
    }

    public void fireReconnectingEvent(RedisReconnectingEvent event) {
        listeners.forEach(listener -> listener.onReconnecting(event));
    }

    public void fireEnvironmentChangeEvent(RedisEnvironmentChangeEvent event) {
        listeners.forEach(listener -> listener.onEnvironmentChange(event));
    }
}
