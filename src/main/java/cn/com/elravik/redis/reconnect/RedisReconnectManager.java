/*
 * Drives a retry loop that reruns a caller-supplied reconnect action on one daemon scheduler
 * thread until it succeeds, the strategy's retry limit is reached, or it is stopped.
 * startReconnect sets the reconnecting flag and schedules the first attempt. Each scheduling step
 * fires a reconnecting event and then delays the attempt by the strategy's wait time. The attempt
 * runs outside the lock, then under the manager's monitor either clears the flag or counts the
 * failure and schedules again. A generation counter shared with stopReconnect keeps an attempt
 * that was already running from continuing a stopped chain.
 */
package cn.com.elravik.redis.reconnect;

import cn.com.elravik.redis.event.RedisEventManager;
import cn.com.elravik.redis.event.RedisReconnectingEvent;
import cn.com.elravik.redis.exception.RedisConnectionException;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redis重连管理器
 * 负责处理Redis连接失败后的重连逻辑
 */
public class RedisReconnectManager {

    private static final Logger log = LoggerFactory.getLogger(RedisReconnectManager.class);

    private final RedisEventManager eventManager;
    private final RedisReconnectStrategy reconnectStrategy;
    /**
     * A single thread means attempts never overlap, and being a daemon it does not keep the JVM
     * alive.
     */
    private final ScheduledExecutorService scheduler;
    private final AtomicInteger retryCount;
    /**
     * True while a chain is active, so at most one chain runs at a time.
     */
    private final AtomicBoolean reconnecting;
    /**
     * Holds only the most recently scheduled attempt, so stopReconnect cancels just that one.
     */
    private ScheduledFuture<?> reconnectTask;
    /**
     * 每次停止重连时加一；已排的任务只在代数未变时续排，停止前一轮的任务因此不会再续排
     */
    private int generation;

    /**
     * 构造函数
     *
     * @param eventManager 事件管理器
     * @param reconnectStrategy 重连策略
     */
    public RedisReconnectManager(RedisEventManager eventManager, RedisReconnectStrategy reconnectStrategy) {
        this.eventManager = eventManager;
        this.reconnectStrategy = reconnectStrategy;
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "redis-reconnect-thread");
            thread.setDaemon(true);
            return thread;
        });
        this.retryCount = new AtomicInteger(0);
        this.reconnecting = new AtomicBoolean(false);
    }

    /**
     * 开始重连流程
     *
     * @param source 事件源
     * @param environment 环境标识
     * @param reconnectAction 重连操作
     */
    public synchronized void startReconnect(Object source, String environment, Supplier<Boolean> reconnectAction) {
        // A second call while a chain is active fails this check and is only logged.
        if (reconnecting.compareAndSet(false, true)) {
            log.info("开始Redis重连，使用策略: {}", reconnectStrategy.getName());
            retryCount.set(0);
            scheduleReconnect(source, environment, reconnectAction);
        } else {
            log.debug("Redis重连已在进行中，忽略此次重连请求");
        }
    }

    /**
     * 停止重连
     */
    public synchronized void stopReconnect() {
        if (reconnecting.compareAndSet(true, false)) {
            // Bumping the generation makes an attempt already running see a mismatch and end
            // without rescheduling.
            generation++;
            if (reconnectTask != null && !reconnectTask.isDone()) {
                // cancel(false) does not interrupt an attempt that is already running; the
                // generation check covers that case.
                reconnectTask.cancel(false);
                reconnectTask = null;
            }
            log.info("Redis重连已停止");
        }
    }

    /**
     * 重置重连状态
     */
    public void reset() {
        // Stopping comes first so that no scheduled attempt counts up again after the counter and
        // strategy are reset.
        stopReconnect();
        retryCount.set(0);
        reconnectStrategy.reset();
    }

    /**
     * 关闭重连管理器
     */
    public void shutdown() {
        stopReconnect();
        // stopReconnect runs first so a running attempt's generation check fails before its thread
        // is interrupted.
        scheduler.shutdownNow();
    }

    /**
     * 安排重连任务
     *
     * @param source 事件源
     * @param environment 环境标识
     * @param reconnectAction 重连操作
     */
    private synchronized void scheduleReconnect(Object source, String environment, Supplier<Boolean> reconnectAction) {
        int currentRetryCount = retryCount.get();
        int maxRetryCount = reconnectStrategy.getMaxRetryCount();

        // 检查是否达到最大重试次数
        if (maxRetryCount != -1 && currentRetryCount >= maxRetryCount) {
            log.error("Redis重连失败，已达到最大重试次数: {}", maxRetryCount);
            reconnecting.set(false);
            // On the first call from startReconnect, for example with a limit of 0, this reaches
            // that caller; later it ends the scheduled task that made the call.
            throw new RedisConnectionException.NetworkException("Redis重连失败，已达到最大重试次数: " + maxRetryCount);
        }

        // 获取下一次重连等待时间
        long waitTimeMs = reconnectStrategy.getNextWaitTime(currentRetryCount);

        // 触发重连中事件
        eventManager.fireReconnectingEvent(new RedisReconnectingEvent(
                source,
                environment,
                currentRetryCount,
                maxRetryCount,
                waitTimeMs,
                reconnectStrategy instanceof ExponentialBackoffReconnectStrategy ?
                        RedisReconnectingEvent.RetryStrategy.EXPONENTIAL_BACKOFF :
                        RedisReconnectingEvent.RetryStrategy.FIXED_INTERVAL
        ));

        // 安排重连任务
        int currentGeneration = generation;
        reconnectTask = scheduler.schedule(() -> {
            boolean success = false;
            try {
                log.info("执行第{}次Redis重连尝试...", currentRetryCount + 1);
                // A null result fails unboxing, and the catch below counts that as a failed
                // attempt.
                success = reconnectAction.get();
            } catch (Exception e) {
                log.error("Redis重连过程中发生异常", e);
            }
            // Locks the same monitor as the synchronized methods, so this check cannot interleave
            // with stopReconnect.
            synchronized (this) {
                // The attempt runs outside the lock, so a stop may come while it runs. Such a
                // stopped chain neither changes the state nor schedules again.
                if (generation != currentGeneration) {
                    return;
                }
                if (success) {
                    log.info("Redis重连成功");
                    reconnecting.set(false);
                } else {
                    log.warn("Redis重连尝试失败，将继续重试");
                    retryCount.incrementAndGet();
                    // The retry count is raised first, so the next attempt's wait and limit check
                    // use the new count.
                    scheduleReconnect(source, environment, reconnectAction);
                }
            }
        }, waitTimeMs, TimeUnit.MILLISECONDS);
    }
}
