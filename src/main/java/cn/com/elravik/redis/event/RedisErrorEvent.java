/*
 * Describes one Redis failure for listeners: the environment, a coarse category, a message, the
 * underlying throwable and a string error code.
 */
package cn.com.elravik.redis.event;

import java.util.EventObject;

import lombok.Getter;

/**
 * Redis错误事件
 */
@Getter
public class RedisErrorEvent extends EventObject {
    private final String environment;
    private final ErrorType errorType;
    private final String message;
    private final Throwable throwable;
    private final String errorCode;

    public RedisErrorEvent(Object source, String environment, ErrorType errorType, String message,
                           Throwable throwable, String errorCode) {
        super(source);
        this.environment = environment;
        this.errorType = errorType;
        this.message = message;
        this.throwable = throwable;
        this.errorCode = errorCode;
    }

    /**
     * 错误类型
     */
    public enum ErrorType {
        CONNECTION_ERROR,
        COMMAND_ERROR,
        ENVIRONMENT_ERROR,
        ALIYUN_ERROR,
        /**
         * Used when a failure matches no other category; the handler tests expect it, for example,
         * for an exception with a null message.
         */
        UNKNOWN_ERROR
    }
}
