/*
 * Marks environment and configuration failures with codes that start with REDIS_ENV_. The base
 * constructors append ERROR or the caller's suffix, and the nested subclasses pass CONFIG_MISSING,
 * UNDEFINED or SWITCH. RedisExceptionHandler maps the whole family to ENVIRONMENT_ERROR and
 * rethrows it after firing the event.
 */
package cn.com.elravik.redis.exception;

/**
 * Redis环境异常
 * 处理环境切换和环境相关的异常
 * 
 */
public class RedisEnvironmentException extends RedisException {

    private static final String ERROR_CODE_PREFIX = "REDIS_ENV_";

    public RedisEnvironmentException(String message) {
        super(message, ERROR_CODE_PREFIX + "ERROR");
    }

    /**
     * errorCode is only a suffix. For example, "SWITCH" gives REDIS_ENV_SWITCH.
     */
    public RedisEnvironmentException(String message, String errorCode) {
        super(message, ERROR_CODE_PREFIX + errorCode);
    }

    public RedisEnvironmentException(String message, Throwable cause) {
        super(message, cause, ERROR_CODE_PREFIX + "ERROR");
    }

    public RedisEnvironmentException(String message, Throwable cause, String errorCode) {
        super(message, cause, ERROR_CODE_PREFIX + errorCode);
    }

    /**
     * 环境配置缺失异常
     */
    public static class ConfigMissingException extends RedisEnvironmentException {
        /**
         * The handler picks this when an environment or config message contains "missing" or "not
         * found", and that check comes before "undefined" and "switch".
         */
        public ConfigMissingException(String message) {
            super(message, "CONFIG_MISSING");
        }

        public ConfigMissingException(String message, Throwable cause) {
            super(message, cause, "CONFIG_MISSING");
        }
    }

    /**
     * 环境未定义异常
     */
    public static class UndefinedEnvironmentException extends RedisEnvironmentException {
        public UndefinedEnvironmentException(String message) {
            super(message, "UNDEFINED");
        }

        public UndefinedEnvironmentException(String message, Throwable cause) {
            super(message, cause, "UNDEFINED");
        }
    }

    /**
     * 环境切换失败异常
     */
    public static class SwitchException extends RedisEnvironmentException {
        public SwitchException(String message) {
            super(message, "SWITCH");
        }

        public SwitchException(String message, Throwable cause) {
            super(message, cause, "SWITCH");
        }
    }
}
