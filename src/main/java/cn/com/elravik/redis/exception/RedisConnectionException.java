/*
 * Marks connection failures with codes that start with REDIS_CONNECTION_. The base constructors
 * append ERROR or a caller's suffix, and the three nested subclasses append TIMEOUT, AUTH or
 * NETWORK. RedisExceptionHandler maps this whole family to CONNECTION_ERROR, the one type it
 * reports to listeners without rethrowing.
 */
package cn.com.elravik.redis.exception;

/**
 * Redis连接异常
 * 
 */
public class RedisConnectionException extends RedisException {

    private static final String ERROR_CODE_PREFIX = "REDIS_CONNECTION_";

    public RedisConnectionException(String message) {
        super(message, ERROR_CODE_PREFIX + "ERROR");
    }

    public RedisConnectionException(String message, String errorCode) {
        // errorCode is appended after the prefix, so passing "TIMEOUT" gives
        // REDIS_CONNECTION_TIMEOUT.
        super(message, ERROR_CODE_PREFIX + errorCode);
    }

    public RedisConnectionException(String message, Throwable cause) {
        super(message, cause, ERROR_CODE_PREFIX + "ERROR");
    }

    public RedisConnectionException(String message, Throwable cause, String errorCode) {
        super(message, cause, ERROR_CODE_PREFIX + errorCode);
    }

    /**
     * 连接超时异常
     */
    public static class TimeoutException extends RedisConnectionException {
        public TimeoutException(String message) {
            super(message, "TIMEOUT");
        }

        public TimeoutException(String message, Throwable cause) {
            super(message, cause, "TIMEOUT");
        }
    }

    /**
     * 认证失败异常
     */
    public static class AuthenticationException extends RedisConnectionException {
        /**
         * The handler creates this only for a message that has "auth" or "password", lacks
         * "timeout", and has "connection", "network" or "refused".
         */
        public AuthenticationException(String message) {
            super(message, "AUTH");
        }

        public AuthenticationException(String message, Throwable cause) {
            super(message, cause, "AUTH");
        }
    }

    /**
     * 网络异常
     */
    public static class NetworkException extends RedisConnectionException {
        public NetworkException(String message) {
            super(message, "NETWORK");
        }

        public NetworkException(String message, Throwable cause) {
            super(message, cause, "NETWORK");
        }
    }
}
