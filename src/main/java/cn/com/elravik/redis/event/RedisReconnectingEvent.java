/*
 * Reports one reconnection attempt: the environment, the attempt number, the retry limit, how long
 * the caller waits before the attempt, and which backoff style is in use.
 */
package cn.com.elravik.redis.event;

import java.util.EventObject;

import lombok.Getter;

/**
 * Redis重连事件
 */
@Getter
public class RedisReconnectingEvent extends EventObject {
    private final String environment;
    private final int retryCount;
    private final int maxRetryCount;
    /**
     * The wait is in milliseconds; the factory test expects 1000 and then 2000 for the first two
     * attempts against an unreachable local server.
     */
    private final long waitTimeMs;
    private final RetryStrategy retryStrategy;

    public RedisReconnectingEvent(Object source, String environment, int retryCount, int maxRetryCount,
                                  long waitTimeMs, RetryStrategy retryStrategy) {
        super(source);
        this.environment = environment;
        this.retryCount = retryCount;
        this.maxRetryCount = maxRetryCount;
        this.waitTimeMs = waitTimeMs;
        this.retryStrategy = retryStrategy;
    }

    /**
     * 重试策略
     */
    public enum RetryStrategy {
        EXPONENTIAL_BACKOFF,
        FIXED_INTERVAL
    }
}
