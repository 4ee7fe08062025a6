/*
 * Builds and owns the Jedis connection objects for the environment named in the properties
 * ("local" or "aliyun"), and hands out pooled connections to callers. The constructor sets up an
 * exponential backoff reconnect manager and then calls initConnection. initConnection builds the
 * pool settings, closes any earlier connections, creates the pool (plus a cluster client in aliyun
 * cluster mode), sets the initialized flag and fires a connect event. When that fails, the error
 * goes to the exception handler, and if the handler throws, the reconnect manager is started with
 * reconnect, which runs initConnection again. getConnection and getClusterConnection need the
 * initialized flag, which closeAllConnections clears.
 */
package cn.com.elravik.redis.factory;

import cn.com.elravik.redis.config.AliyunRedisConfig;
import cn.com.elravik.redis.config.RedisConfigProperties;
import cn.com.elravik.redis.event.RedisConnectionEvent;
import cn.com.elravik.redis.event.RedisEnvironmentChangeEvent;
import cn.com.elravik.redis.event.RedisEventManager;
import cn.com.elravik.redis.exception.AliyunRedisException;
import cn.com.elravik.redis.exception.RedisConnectionException;
import cn.com.elravik.redis.exception.RedisEnvironmentException;
import cn.com.elravik.redis.exception.RedisExceptionHandler;
import cn.com.elravik.redis.reconnect.ExponentialBackoffReconnectStrategy;
import cn.com.elravik.redis.reconnect.RedisReconnectManager;
import cn.com.elravik.redis.reconnect.RedisReconnectStrategy;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;

public class RedisConnectionFactory {
    private static final Logger log = LoggerFactory.getLogger(RedisConnectionFactory.class);
    
    private final RedisConfigProperties properties;
    private final RedisEventManager eventManager;
    private final RedisExceptionHandler exceptionHandler;
    /**
     * Built once in the constructor and shared by initConnection, getConnectionWithRetry and
     * switchEnvironment; all of them start it with reconnect as the retry action.
     */
    private final RedisReconnectManager reconnectManager;
    
    /**
     * Volatile because it is replaced by initConnection and closeAllConnections while other
     * threads may be reading it in getConnectionWithRetry; it is null between a close and the next
     * successful init.
     */
    private volatile JedisPool jedisPool;
    /**
     * Created only by initAliyunConnection in CLUSTER mode, so in every other case it stays null
     * and getClusterConnection refuses the call.
     */
    private JedisCluster jedisCluster;
    /**
     * Assigned only by initAliyunSentinelConnection and released by closeAllConnections.
     */
    private JedisSentinelPool jedisSentinelPool;
    
    /**
     * True only from a completed initConnection until closeAllConnections; getConnection,
     * getClusterConnection, reconnect and switchEnvironment all read it.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    
    public RedisConnectionFactory(RedisConfigProperties properties, RedisEventManager eventManager) {
        this.properties = properties;
        this.eventManager = eventManager;
        this.exceptionHandler = new RedisExceptionHandler(eventManager);
        
        // 初始化重连策略和管理器
        RedisReconnectStrategy reconnectStrategy = new ExponentialBackoffReconnectStrategy(
                1000L, 30000L, 2.0, 10);
        this.reconnectManager = new RedisReconnectManager(eventManager, reconnectStrategy);
        
        // initConnection absorbs its own failures, so the constructor can return with initialized
        // still false; getConnection then throws until a reconnect succeeds.
        initConnection();
    }
    
    /**
     * 初始化Redis连接
     */
    public void initConnection() {
        try {
            // 创建连接池配置
            JedisPoolConfig poolConfig = createPoolConfig();
            
            // 根据环境类型初始化连接
            if ("local".equals(properties.getEnvironment())) {
                initLocalConnection(poolConfig);
            } else if ("aliyun".equals(properties.getEnvironment())) {
                initAliyunConnection(poolConfig);
            } else {
                // An unknown environment falls into the catch below, so it takes the same
                // handler-then-reconnect path as a network failure.
                throw new RedisEnvironmentException.UndefinedEnvironmentException("未定义的Redis环境: " + properties.getEnvironment());
            }
            
            // Set only after the pool exists and any pre-warm pings have passed, so a failed
            // pre-warm leaves the factory uninitialized.
            initialized.set(true);
            fireConnectionEvent(true);
            log.info("Redis连接初始化成功，当前环境: {}", properties.getEnvironment());
        } catch (Exception e) {
            log.error("Redis连接初始化失败", e);
            try {
                // If the handler returns normally, no reconnect is scheduled here; only an
                // exception from the handler starts the reconnect manager.
                exceptionHandler.handleException(e, this, properties.getEnvironment());
            } catch (Exception ex) {
                // 如果异常处理器无法恢复，尝试重连
                reconnectManager.startReconnect(this, properties.getEnvironment(), this::reconnect);
            }
        }
    }
    
    /**
     * 创建连接池配置
     */
    private JedisPoolConfig createPoolConfig() {
        // Any environment other than "local" takes the aliyun pool settings, so an unknown name
        // reaches this point before initConnection rejects it.
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        
        // 获取连接池配置
        RedisConfigProperties.PoolConfig pool = 
            "local".equals(properties.getEnvironment()) ?
            properties.getLocal().getPool() :
            properties.getAliyun().getPool();
        
        poolConfig.setMaxTotal(pool.getMaxTotal());
        poolConfig.setMaxIdle(pool.getMaxIdle());
        poolConfig.setMinIdle(pool.getMinIdle());
        poolConfig.setMaxWaitMillis(pool.getMaxWaitMillis());
        
        // 设置其他默认值
        poolConfig.setTestOnBorrow(true);
        poolConfig.setTestOnReturn(true);
        poolConfig.setTestWhileIdle(true);
        // The evictor runs every 30 s, checks 3 idle connections per run, and evicts any that have
        // been idle for 60 s; with blockWhenExhausted a borrow on a full pool waits up to
        // maxWaitMillis.
        poolConfig.setTimeBetweenEvictionRunsMillis(30000L);
        poolConfig.setNumTestsPerEvictionRun(3);
        poolConfig.setMinEvictableIdleTimeMillis(60000L);
        poolConfig.setBlockWhenExhausted(true);
        poolConfig.setJmxEnabled(false);
        
        return poolConfig;
    }
    
    /**
     * 初始化本地Redis连接
     */
    private void initLocalConnection(JedisPoolConfig poolConfig) {
        // 确保关闭旧的连接
        closeAllConnections();
        
        // A null, whitespace-only or literal "null" password all connect without authentication;
        // any other value is sent as the password.
        RedisConfigProperties.LocalConfig local = properties.getLocal();
        
        // 如果配置了密码，则使用密码连接
        if (local.getPassword() == null || local.getPassword().trim().isEmpty() || "null".equals(local.getPassword())) {
            // 不使用密码连接
            jedisPool = new JedisPool(
                    poolConfig,
                    local.getHost(),
                    local.getPort(),
                    local.getTimeout().getConnectionTimeout(),
                    null, // 不使用密码
                    local.getDatabase()
            );
        } else {
            // 使用密码连接
            jedisPool = new JedisPool(
                    poolConfig,
                    local.getHost(),
                    local.getPort(),
                    local.getTimeout().getConnectionTimeout(),
                    local.getPassword(),
                    local.getDatabase()
            );
        }
        
        // 预热连接池
        if (local.getPool().isPreWarm()) {
            // Pre-warm opens minIdle connections; a failed ping throws out of initLocalConnection,
            // so initConnection treats it as a failed init.
            preWarmConnections(local.getPool().getMinIdle());
        }
    }
    
    /**
     * 初始化阿里云Redis连接
     * 使用与本地环境相同的连接池方式
     */
    private void initAliyunConnection(JedisPoolConfig poolConfig) {
        // 本地环境下不初始化阿里云连接
        if ("local".equals(properties.getEnvironment())) {
            return;
        }
        
        // 确保关闭旧的连接
        closeAllConnections();
        
        RedisConfigProperties.AliyunConfig aliyun = properties.getAliyun();
        
        // 这里使用默认的连接参数
        jedisPool = new JedisPool(
                poolConfig,
                "localhost",
                6379,
                aliyun.getTimeout().getConnectionTimeout(),
                null,
                0
        );
        
        // 集群模式下同时建立集群连接
        if ("CLUSTER".equalsIgnoreCase(aliyun.getMode())) {
            // The plain pool above is still created in cluster mode, so getConnection and
            // getClusterConnection both work; the mode check ignores case.
            jedisCluster = new JedisCluster(new HostAndPort("localhost", 6379), aliyun.getTimeout().getConnectionTimeout());
        }
    }
    
    /**
     * 初始化阿里云Redis哨兵连接
     */
    private void initAliyunSentinelConnection(JedisPoolConfig poolConfig, RedisConfigProperties.AliyunConfig aliyun, AliyunRedisConfig aliyunConfig) {
        // Both checks run before any pool is built, so missing sentinel nodes or a missing master
        // name leave jedisSentinelPool unchanged.
        String[] sentinelNodes = aliyunConfig.getSentinelNodes();
        if (sentinelNodes == null || sentinelNodes.length == 0) {
            throw new AliyunRedisException("阿里云Redis哨兵节点配置缺失");
        }
        
        if (aliyunConfig.getMasterName() == null || aliyunConfig.getMasterName().isEmpty()) {
            throw new AliyunRedisException("阿里云Redis哨兵主节点名称配置缺失");
        }
        
        // The set drops duplicate sentinel addresses listed more than once.
        Set<String> sentinels = new HashSet<>(Arrays.asList(sentinelNodes));
        
        jedisSentinelPool = new JedisSentinelPool(
                aliyunConfig.getMasterName(),
                sentinels,
                poolConfig,
                aliyun.getTimeout().getConnectionTimeout(),
                aliyunConfig.getPassword(),
                aliyunConfig.getDatabase()
        );
    }
    
    /**
     * 预热Redis连接池
     */
    private void preWarmConnections(int minConnections) {
        log.info("预热Redis连接池，创建{}个初始连接", minConnections);
        // Every borrowed connection is held until the loop ends, so the pool has to open
        // minConnections separate connections rather than reusing one; with 0 the loop does
        // nothing.
        Set<Jedis> connections = new HashSet<>();
        try {
            for (int i = 0; i < minConnections; i++) {
                // 预热发生在初始化完成之前，直接从连接池获取
                Jedis jedis = jedisPool.getResource();
                connections.add(jedis);
                // 测试连接是否正常
                String response = jedis.ping();
                if (!"PONG".equals(response)) {
                    throw new RedisConnectionException("Redis连接测试失败，返回: " + response);
                }
            }
        } finally {
            // 归还所有连接
            for (Jedis jedis : connections) {
                // Runs even when a ping fails, so connections borrowed before the failure go back
                // to the pool.
                jedis.close();
            }
        }
    }
    
    /**
     * 获取Jedis连接
     */
    public Jedis getConnection() {
        if (!initialized.get()) {
            throw new RedisConnectionException("Redis连接尚未初始化");
        }
        
        // 使用重试机制获取连接
        return getConnectionWithRetry(3);
    }
    
    /**
     * 带重试机制的获取连接方法
     * @param maxRetries 最大重试次数
     * @return Jedis连接实例
     */
    private Jedis getConnectionWithRetry(int maxRetries) {
        // Stays null when every attempt got a connection that failed PING without throwing, which
        // is why the final message falls back to "未知错误".
        Exception lastException = null;
        
        // With maxRetries 3 the waits are 100 ms after attempt 1 and 200 ms after attempt 2, with
        // no wait after the last attempt, so at most 300 ms of sleeping in total.
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                Jedis jedis = jedisPool.getResource();
                
                // 验证连接是否可用
                if (isConnectionHealthy(jedis)) {
                    return jedis;
                } else {
                    log.warn("获取到不健康的Redis连接，尝试重试 ({}/{})", attempt, maxRetries);
                    // 关闭不健康的连接
                    try {
                        // Closing a pooled Jedis returns it to the pool, so the bad connection is
                        // not left counted as borrowed.
                        jedis.close();
                    } catch (Exception e) {
                        log.debug("关闭不健康连接时出错", e);
                    }
                    
                    // 如果不是最后一次重试，等待一段时间
                    if (attempt < maxRetries) {
                        try {
                            Thread.sleep(100 * attempt);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new RedisConnectionException("获取连接被中断", e);
                        }
                    }
                }
            } catch (Exception e) {
                lastException = e;
                log.warn("获取Redis连接失败，尝试重试 ({}/{}): {}", attempt, maxRetries, e.getMessage());
                
                // 如果不是最后一次重试，等待一段时间
                if (attempt < maxRetries) {
                    try {
                        Thread.sleep(100 * attempt);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        throw new RedisConnectionException("获取连接被中断", ie);
                    }
                }
            }
        }
        
        // 所有重试都失败，触发异常处理和重连
        log.error("获取Redis连接失败，已重试{}次", maxRetries);
        try {
            // The exception below is thrown whatever the handler does; the handler only decides
            // whether a background reconnect is also started.
            exceptionHandler.handleException(lastException, this, properties.getEnvironment());
        } catch (Exception ex) {
            reconnectManager.startReconnect(this, properties.getEnvironment(), this::reconnect);
        }
        throw new RedisConnectionException("获取Redis连接失败: " + 
            (lastException != null ? lastException.getMessage() : "未知错误"), lastException);
    }
    
    /**
     * 检查连接是否健康
     * @param jedis Jedis连接实例
     * @return 如果连接健康返回true，否则返回false
     */
    private boolean isConnectionHealthy(Jedis jedis) {
        // A null connection and any exception from PING both count as unhealthy, so the caller
        // only has to check the boolean.
        if (jedis == null) {
            return false;
        }
        
        try {
            // 使用PING命令检查连接是否可用
            return "PONG".equals(jedis.ping());
        } catch (Exception e) {
            log.debug("连接健康检查失败: {}", e.getMessage());
            return false;
        }
    }
    
    /**
     * 获取Redis集群连接
     */
    public JedisCluster getClusterConnection() {
        if (!initialized.get()) {
            throw new RedisConnectionException("Redis连接尚未初始化");
        }
        
        if (jedisCluster == null) {
            throw new RedisConnectionException("Redis集群连接不可用，当前模式不是集群模式");
        }
        
        return jedisCluster;
    }
    
    /**
     * 重新连接Redis
     */
    private boolean reconnect() {
        // initConnection reports failure through the flag rather than by throwing, so the result
        // is read from initialized after the call.
        try {
            log.info("尝试重新连接Redis...");
            initConnection();
            return initialized.get();
        } catch (Exception e) {
            log.error("Redis重连失败", e);
            return false;
        }
    }
    
    /**
     * 关闭所有连接
     */
    private void closeAllConnections() {
        // Each reference is nulled after closing, so calling this twice closes nothing the second
        // time.
        if (jedisPool != null) {
            jedisPool.close();
            jedisPool = null;
        }
        
        if (jedisCluster != null) {
            try {
                jedisCluster.close();
            } catch (Exception e) {
                log.error("关闭Redis集群连接失败", e);
            }
            jedisCluster = null;
        }
        
        if (jedisSentinelPool != null) {
            jedisSentinelPool.close();
            jedisSentinelPool = null;
        }
        
        // getAndSet means the disconnect event fires once per connected period, even when several
        // closes follow each other.
        if (initialized.getAndSet(false)) {
            fireConnectionEvent(false);
        }
    }
    
    /**
     * 关闭所有连接
     */
    public void close() {
        // 停止重连任务
        reconnectManager.stopReconnect();
        
        // 关闭所有连接
        closeAllConnections();
        
        // 关闭重连管理器
        reconnectManager.shutdown();
    }
    
    /**
     * 切换Redis环境
     */
    public void switchEnvironment(String environment) {
        // The name is matched exactly here, so "LOCAL" is rejected even though RedisServiceFactory
        // accepts it.
        if (environment == null || environment.isEmpty()) {
            throw new RedisEnvironmentException("环境名称不能为空");
        }
        
        if (!("local".equals(environment) || "aliyun".equals(environment))) {
            throw new RedisEnvironmentException.UndefinedEnvironmentException("未定义的Redis环境: " + environment);
        }
        
        if (environment.equals(properties.getEnvironment())) {
            log.info("当前已经是{}环境，无需切换", environment);
            return;
        }
        
        // Captured before any change so the catch below can put the old name back.
        String oldEnvironment = properties.getEnvironment();
        
        // Any running reconnect task is stopped first, so it does not call reconnect while the
        // connections are being replaced.
        try {
            // 停止重连任务
            reconnectManager.stopReconnect();
            
            // 关闭当前环境的连接
            closeAllConnections();
            
            // 更新环境配置
            properties.setEnvironment(environment);
            
            // 初始化新环境的连接
            initConnection();
            // initConnection 自行处理失败而不抛出，新环境未连上时抛出，由下面恢复原环境
            if (!initialized.get()) {
                throw new RedisConnectionException("Redis连接初始化失败，环境: " + environment);
            }
            
            // 发布环境变更事件
            eventManager.fireEnvironmentChangeEvent(
                new RedisEnvironmentChangeEvent(this, environment, oldEnvironment, environment, new Date()));
            
            log.info("Redis环境已从{}切换到{}", oldEnvironment, environment);
        } catch (Exception e) {
            // 恢复到原来的环境
            properties.setEnvironment(oldEnvironment);
            
            // Only the name is restored; the old connections were already closed. For example, a
            // failed local to aliyun switch leaves the environment as "local" with initialized
            // false, and getConnection throws until the handler or the reconnect task started with
            // the old name rebuilds the pool.
            log.error("Redis环境切换失败", e);
            try {
                exceptionHandler.handleException(
                    new RedisEnvironmentException.SwitchException("环境切换失败: " + e.getMessage(), e), this, oldEnvironment);
            } catch (Exception ex) {
                reconnectManager.startReconnect(this, oldEnvironment, this::reconnect);
            }
        }
    }
    
    /**
     * 触发连接事件
     */
    private void fireConnectionEvent(boolean connected) {
        String host = properties.getLocal().getHost();
        int port = properties.getLocal().getPort();
        
        RedisConnectionEvent event = new RedisConnectionEvent(
                this, properties.getEnvironment(), host, port, new Date());
        
        // One event type serves both cases; only the manager method chosen differs.
        if (connected) {
            eventManager.fireConnectEvent(event);
        } else {
            eventManager.fireDisconnectEvent(event);
        }
    }
}
