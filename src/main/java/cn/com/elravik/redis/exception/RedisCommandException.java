/*
 * Signals a failed Redis command; its error codes are built by adding a fixed suffix to one shared
 * prefix. Three subclasses separate syntax, type and execution failures.
 */
package cn.com.elravik.redis.exception;

/**
 * Redis命令异常
 * 
 */
public class RedisCommandException extends RedisException {

    /**
     * Every code built here carries this prefix. For example, SyntaxException yields
     * "REDIS_COMMAND_SYNTAX", and the message-only constructor yields "REDIS_COMMAND_ERROR".
     */
    private static final String ERROR_CODE_PREFIX = "REDIS_COMMAND_";

    /**
     * Used when no finer category applies; no cause is attached.
     */
    public RedisCommandException(String message) {
        super(message, ERROR_CODE_PREFIX + "ERROR");
    }

    /**
     * errorCode is only the suffix. Passing a full code such as REDIS_COMMAND_TYPE would produce
     * REDIS_COMMAND_REDIS_COMMAND_TYPE.
     */
    public RedisCommandException(String message, Throwable cause, String errorCode) {
        super(message, cause, ERROR_CODE_PREFIX + errorCode);
    }

    /**
     * 命令语法错误异常
     */
    public static class SyntaxException extends RedisCommandException {
        public SyntaxException(String message, Throwable cause) {
            super(message, cause, "SYNTAX");
        }
    }

    /**
     * 命令类型错误异常
     */
    public static class TypeException extends RedisCommandException {
        public TypeException(String message, Throwable cause) {
            super(message, cause, "TYPE");
        }
    }

    /**
     * 命令执行异常
     */
    public static class ExecutionException extends RedisCommandException {
        public ExecutionException(String message, Throwable cause) {
            super(message, cause, "EXECUTION");
        }
    }
}
