/*
 * Computes reconnect delays that grow geometrically with the attempt number until they reach a
 * ceiling; the strategy holds only its four settings.
 */
package cn.com.elravik.redis.reconnect;

/**
 * 指数退避重连策略
 * 等待时间 = 初始等待时间 × 倍数^重试次数，且不超过最大等待时间
 */
public class ExponentialBackoffReconnectStrategy implements RedisReconnectStrategy {

    private final long initialWaitMs;
    private final long maxWaitMs;
    private final double multiplier;
    private final int maxRetryCount;

    public ExponentialBackoffReconnectStrategy(long initialWaitMs, long maxWaitMs, double multiplier, int maxRetryCount) {
        this.initialWaitMs = initialWaitMs;
        this.maxWaitMs = maxWaitMs;
        this.multiplier = multiplier;
        this.maxRetryCount = maxRetryCount;
    }

    @Override
    public long getNextWaitTime(int retryCount) {
        // Example: with initial 1000, multiplier 2 and max 5000, the waits are 1000, 2000, 4000,
        // and then 5000 for retryCount 3. The double is truncated to long, and a huge exponent
        // that yields Infinity is still capped by maxWaitMs.
        return (long) Math.min(initialWaitMs * Math.pow(multiplier, retryCount), maxWaitMs);
    }

    @Override
    public int getMaxRetryCount() {
        // The limit is only reported here; this class does not stop retries itself.
        return maxRetryCount;
    }

    /**
     * 等待时间只由重试次数决定，策略本身没有需要重置的状态
     */
    @Override
    public void reset() {
    }

    @Override
    public String getName() {
        return "指数退避";
    }
}
