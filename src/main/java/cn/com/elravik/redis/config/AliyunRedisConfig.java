/*
 * Holds the settings for a sentinel-managed Redis deployment: the host, port, password and
 * database, plus the sentinel addresses and the master name.
 */
package cn.com.elravik.redis.config;

import cn.com.elravik.redis.api.IRedisConfig;

import lombok.Data;

/**
 * 阿里云Redis哨兵配置
 */
@Data
public class AliyunRedisConfig implements IRedisConfig {
    private String host;
    private int port;
    private String password;
    private int database;
    /**
     * 哨兵节点，格式 host:port
     */
    private String[] sentinelNodes;
    private String masterName;
}
