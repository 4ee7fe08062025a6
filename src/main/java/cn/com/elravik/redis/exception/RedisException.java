package cn.com.elravik.redis.exception;

/**
 * Redis异常基类
 * 非受检异常，携带错误码
 */
public class RedisException extends RuntimeException {

    private final String errorCode;

    public RedisException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * The code is "REDIS_ERROR", the generic code for a failure that has no closer class.
     */
    public RedisException(String message, Throwable cause) {
        this(message, cause, "REDIS_ERROR");
    }

    public RedisException(String message, Throwable cause, String errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
