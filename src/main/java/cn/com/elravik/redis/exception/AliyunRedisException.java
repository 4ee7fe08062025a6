/*
 * Marks Redis errors of this family with codes that all start with ALIYUN_REDIS_. The one-argument
 * and cause-only constructors append ERROR, the others append the caller's suffix, and each nested
 * subclass passes a fixed suffix. RedisExceptionHandler builds these from message keywords and
 * maps the whole family to ALIYUN_ERROR, which it rethrows after firing the event.
 */
package cn.com.elravik.redis.exception;

/**
 * 阿里云Redis异常
 * 
 */
public class AliyunRedisException extends RedisException {

    /**
     * Joined in front of every code passed to the super constructor. For example,
     * QuotaLimitException sends ALIYUN_REDIS_QUOTA_LIMIT.
     */
    private static final String ERROR_CODE_PREFIX = "ALIYUN_REDIS_";

    public AliyunRedisException(String message) {
        super(message, ERROR_CODE_PREFIX + "ERROR");
    }

    /**
     * errorCode is a suffix only. Passing a value that already starts with the prefix gives
     * ALIYUN_REDIS_ALIYUN_REDIS_ and so on.
     */
    public AliyunRedisException(String message, String errorCode) {
        super(message, ERROR_CODE_PREFIX + errorCode);
    }

    public AliyunRedisException(String message, Throwable cause) {
        super(message, cause, ERROR_CODE_PREFIX + "ERROR");
    }

    public AliyunRedisException(String message, Throwable cause, String errorCode) {
        super(message, cause, ERROR_CODE_PREFIX + errorCode);
    }

    /**
     * 阿里云配额限制异常
     */
    public static class QuotaLimitException extends AliyunRedisException {
        /**
         * The handler builds this whenever an Aliyun-branch message contains "quota". That check
         * comes before permission, instance and VPC.
         */
        public QuotaLimitException(String message) {
            super(message, "QUOTA_LIMIT");
        }

        public QuotaLimitException(String message, Throwable cause) {
            super(message, cause, "QUOTA_LIMIT");
        }
    }

    /**
     * 阿里云权限异常
     */
    public static class PermissionDeniedException extends AliyunRedisException {
        public PermissionDeniedException(String message) {
            super(message, "PERMISSION_DENIED");
        }

        public PermissionDeniedException(String message, Throwable cause) {
            super(message, cause, "PERMISSION_DENIED");
        }
    }

    /**
     * 阿里云实例不存在异常
     */
    public static class InstanceNotFoundException extends AliyunRedisException {
        public InstanceNotFoundException(String message) {
            super(message, "INSTANCE_NOT_FOUND");
        }

        public InstanceNotFoundException(String message, Throwable cause) {
            super(message, cause, "INSTANCE_NOT_FOUND");
        }
    }

    /**
     * 阿里云VPC网络异常
     */
    public static class VpcNetworkException extends AliyunRedisException {
        public VpcNetworkException(String message) {
            super(message, "VPC_NETWORK");
        }

        public VpcNetworkException(String message, Throwable cause) {
            super(message, cause, "VPC_NETWORK");
        }
    }
}
