/*
 * Implements every RedisEventListener callback by writing one SLF4J log line built from the
 * event's getters. Errors are logged at error level and the other four events at info. No state is
 * kept between calls.
 */
package cn.com.elravik.redis.event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认Redis事件监听器实现
 * 提供基础的日志记录功能
 * 
 */
public class DefaultRedisEventListener implements RedisEventListener {
    private static final Logger log = LoggerFactory.getLogger(DefaultRedisEventListener.class);

    @Override
    public void onConnect(RedisConnectionEvent event) {
        log.info("Redis连接成功 - 环境: {}, 主机: {}:{}, 耗时: {}ms", 
                event.getEnvironment(), event.getHost(), event.getPort(), event.getConnectionTime());
    }

    @Override
    public void onDisconnect(RedisConnectionEvent event) {
        log.info("Redis连接断开 - 环境: {}, 主机: {}:{}", 
                event.getEnvironment(), event.getHost(), event.getPort());
    }

    @Override
    public void onError(RedisErrorEvent event) {
        // There are four placeholders but five arguments. SLF4J treats a trailing Throwable with
        // no placeholder of its own as the exception to log, so the stack trace is printed after
        // the message.
        log.error("Redis错误 - 环境: {}, 类型: {}, 错误码: {}, 消息: {}", 
                event.getEnvironment(), event.getErrorType(), event.getErrorCode(), 
                event.getMessage(), event.getThrowable());
    }

    @Override
    public void onReconnecting(RedisReconnectingEvent event) {
        log.info("Redis正在重连 - 环境: {}, 重试次数: {}/{}, 策略: {}", 
                event.getEnvironment(), event.getRetryCount(), event.getMaxRetryCount(), 
                event.getRetryStrategy());
    }

    @Override
    public void onEnvironmentChange(RedisEnvironmentChangeEvent event) {
        log.info("Redis环境切换 - 从 {} 切换到 {}, 耗时: {}ms", 
                event.getOldEnvironment(), event.getNewEnvironment(), event.getSwitchTime());
    }
}
