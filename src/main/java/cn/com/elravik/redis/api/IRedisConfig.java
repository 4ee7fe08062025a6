package cn.com.elravik.redis.api;

/**
 * Redis集群配置接口
 * 
 */
public interface IRedisConfig {
    /**
     * 获取Redis集群主机地址
     * 
     */
    String getHost();

    /**
     * 获取Redis集群端口
     * 
     */
    int getPort();

    /**
     * 获取Redis集群密码(可选)
     * 
     */
    String getPassword();

    /**
     * 获取Redis数据库索引
     * 
     */
    int getDatabase();
}
