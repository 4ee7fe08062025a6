/*
 * Groups the Redis settings into a current environment name and one config block each for local
 * and aliyun. Every field has a preset value, so a bare instance is usable as it is: local points
 * at localhost:6379, database 0. The nested objects are created eagerly, so on a fresh instance
 * getLocal().getPool() never returns null. Both blocks use the same timeout and pool types, but
 * each owns its own instances, so tuning one leaves the other unchanged.
 */
package cn.com.elravik.redis.config;

import lombok.Data;

/**
 * Redis配置属性
 * 当前环境及 local、aliyun 两个环境各自的连接、超时与连接池配置
 */
@Data
public class RedisConfigProperties {

    /**
     * 当前环境：local 或 aliyun
     */
    private String environment = "local";

    private LocalConfig local = new LocalConfig();

    private AliyunConfig aliyun = new AliyunConfig();

    /**
     * 本地Redis配置
     */
    @Data
    public static class LocalConfig {
        private String host = "localhost";
        private int port = 6379;
        /**
         * 密码，为空时不使用密码连接
         */
        private String password;
        private int database = 0;
        private TimeoutConfig timeout = new TimeoutConfig();
        private PoolConfig pool = new PoolConfig();
    }

    /**
     * 阿里云Redis配置
     */
    @Data
    public static class AliyunConfig {
        /**
         * 部署模式：STANDARD（标准）或 CLUSTER（集群）
         */
        private String mode = "STANDARD";
        private TimeoutConfig timeout = new TimeoutConfig();
        private PoolConfig pool = new PoolConfig();
    }

    /**
     * 连接池配置
     */
    @Data
    public static class PoolConfig {
        private int maxTotal = 8;
        private int maxIdle = 8;
        private int minIdle = 0;
        private long maxWaitMillis = 3000L;
        /**
         * 初始化时是否预热 minIdle 个连接
         */
        private boolean preWarm = false;
    }

    /**
     * 超时配置
     */
    @Data
    public static class TimeoutConfig {
        /**
         * 连接超时（毫秒）
         */
        private int connectionTimeout = 2000;
    }
}
