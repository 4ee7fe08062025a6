/*
 * Provides the Redis service labelled 阿里云, which chooses at startup between a JedisCluster
 * connection and the standalone path inherited from AbstractRedisServiceImpl. onInit calls
 * checkClusterMode, which sets isClusterMode and jedisCluster from the configured aliyun mode.
 * Each key, script and utility command then branches on that flag: when it is true the call goes
 * through executeClusterCommand, and otherwise it goes to the matching super method.
 * executeClusterCommand is the one place where cluster failures are routed to the shared
 * exceptionHandler and rewrapped. Transaction, pipeline, close and destroy only add a log line and
 * always delegate to the base class, whatever the mode.
 */
package cn.com.elravik.redis.impl;

import cn.com.elravik.redis.config.RedisConfigProperties;
import cn.com.elravik.redis.event.RedisEventManager;
import cn.com.elravik.redis.exception.RedisCommandException;
import cn.com.elravik.redis.exception.RedisException;

import jakarta.annotation.PreDestroy;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

/**
 * 阿里云Redis服务实现类
 */
public class AliyunRedisServiceImpl extends AbstractRedisServiceImpl {
    
    private static final Logger log = LoggerFactory.getLogger(AliyunRedisServiceImpl.class);
    
    /**
     * Cluster state is decided once in onInit. isClusterMode is true only after a cluster
     * connection was actually obtained, so code that checks the flag can rely on a usable
     * jedisCluster. Neither field has an initializer: onInit runs from the base constructor,
     * before field initializers, and an initializer would reset what it decided.
     */
    private JedisCluster jedisCluster;
    private boolean isClusterMode;
    
    /**
     * Passes both dependencies to the base constructor. redisProperties, connectionFactory and
     * exceptionHandler are used below but not declared here, so they are fields inherited from the
     * base class.
     */
    public AliyunRedisServiceImpl(RedisConfigProperties redisProperties, RedisEventManager eventManager) {
        super(redisProperties, eventManager);
    }
    
    /**
     * The mode is decided before logging, so the message reports the final mode, including the
     * fall-back to standard after a failed cluster connection.
     */
    @Override
    protected void onInit() {
        // 检查是否为集群模式
        checkClusterMode();
        log.info("阿里云Redis服务初始化完成，模式: {}", isClusterMode ? "集群" : "标准");
    }
    
    @Override
    protected String getServiceName() {
        return "阿里云";
    }
    
    /**
     * 检查是否为集群模式
     */
    private void checkClusterMode() {
        // Cluster mode is chosen only when an aliyun section exists and its mode equals CLUSTER
        // ignoring case, so "cluster" also matches. A missing section, a null mode or any other
        // value takes the standard branch. Calling equalsIgnoreCase on the constant keeps a null
        // mode from throwing.
        if (redisProperties.getAliyun() != null && 
            "CLUSTER".equalsIgnoreCase(redisProperties.getAliyun().getMode())) {
            // The flag is raised before the connection attempt and lowered again in the catch.
            // After this method it is true only when the mode is CLUSTER and getClusterConnection
            // returned without throwing.
            isClusterMode = true;
            try {
                this.jedisCluster = connectionFactory.getClusterConnection();
                log.info("阿里云Redis集群连接建立成功");
            } catch (Exception e) {
                log.error("获取阿里云Redis集群连接失败", e);
                // Falling back here sends every later command to the inherited standalone path
                // instead of failing each call. The assignment to jedisCluster above never ran in
                // this case.
                isClusterMode = false;
            }
        } else {
            isClusterMode = false;
            jedisCluster = null;
            log.info("使用阿里云Redis标准模式");
        }
    }
    
    /**
     * 获取Jedis实例（重写基类方法以处理集群模式）
     */
    @Override
    protected Jedis getJedis() {
        // In cluster mode there is no single node connection to hand out, so a caller of getJedis
        // gets RedisCommandException instead of a standalone connection.
        if (isClusterMode) {
            throw new RedisCommandException("阿里云集群模式下不支持获取单个Jedis连接");
        }
        return super.getJedis();
    }
    
    /**
     * 执行集群命令
     */
    private <T> T executeClusterCommand(Function<JedisCluster, T> operation) {
        // Also covers getClusterConnection returning null without throwing, where the flag is true
        // but no connection exists. This exception is raised outside the try below, so it never
        // reaches the exception handler.
        if (!isClusterMode || jedisCluster == null) {
            throw new RedisCommandException("当前不是阿里云集群模式或集群连接未初始化");
        }
        
        try {
            return operation.apply(jedisCluster);
        } catch (Exception e) {
            // The handler receives the original exception and the configured environment. A
            // RedisException it throws is only logged, so the wrapping throw below still happens.
            // Any other runtime exception from the handler propagates in place of the wrapper.
            try {
                exceptionHandler.handleException(e, this, redisProperties.getEnvironment());
            } catch (RedisException ex) {
                log.error("阿里云Redis集群命令执行异常", ex);
            }
            // When the handler returns normally or throws a RedisException, the caller receives an
            // ExecutionException whose message carries the original message and whose cause is the
            // original exception.
            throw new RedisCommandException.ExecutionException("阿里云Redis集群命令执行失败: " + e.getMessage(), e);
        }
    }
    
    // ==================== String操作 ====================
    
    @Override
    public boolean set(String key, String value) {
        log.info("阿里云Redis设置成功: key={}, value={}", key, value);
        // "OK".equals tolerates a null reply and gives false instead of a NullPointerException.
        // The flag is read once per call to pick the branch.
        return isClusterMode ? executeClusterCommand(cluster -> "OK".equals(cluster.set(key, value))) : super.set(key, value);
    }
    
    @Override
    public boolean setEx(String key, String value, long expireSeconds) {
        log.info("阿里云Redis设置成功(带过期时间): key={}, value={}, expire={}秒", key, value, expireSeconds);
        return isClusterMode ? executeClusterCommand(cluster -> "OK".equals(cluster.setex(key, expireSeconds, value)))
                : super.setEx(key, value, expireSeconds);
    }
    
    @Override
    public String get(String key) {
        log.info("阿里云Redis获取成功: key={}", key);
        return isClusterMode ? executeClusterCommand(cluster -> cluster.get(key)) : super.get(key);
    }
    
    @Override
    public boolean del(String key) {
        log.info("阿里云Redis删除成功: key={}", key);
        // True only when at least one key was removed; deleting an absent key gives 0 and so
        // false.
        return isClusterMode ? executeClusterCommand(cluster -> cluster.del(key) > 0) : super.del(key);
    }
    
    @Override
    public boolean exists(String key) {
        log.info("阿里云Redis检查存在成功: key={}", key);
        return isClusterMode ? executeClusterCommand(cluster -> cluster.exists(key)) : super.exists(key);
    }
    
    @Override
    public long expire(String key, long seconds) {
        log.info("阿里云Redis设置过期时间成功: key={}, seconds={}", key, seconds);
        // Returns the raw EXPIRE reply from the cluster: 1 when a timeout was set and 0 when the
        // key does not exist.
        return isClusterMode ? executeClusterCommand(cluster -> cluster.expire(key, seconds)) : super.expire(key, seconds);
    }
    
    @Override
    public long ttl(String key) {
        log.info("阿里云Redis获取TTL成功: key={}", key);
        return isClusterMode ? executeClusterCommand(cluster -> cluster.ttl(key)) : super.ttl(key);
    }
    
    // ==================== Hash操作 ====================
    
    @Override
    public boolean hSet(String key, String field, String value) {
        log.info("阿里云Redis Hash设置成功: key={}, field={}, value={}", key, field, value);
        // HSET replies with the number of newly added fields. Both a new field (1) and an
        // overwritten one (0) therefore yield true. Failures surface as exceptions from
        // executeClusterCommand rather than as false.
        return isClusterMode ? executeClusterCommand(cluster -> cluster.hset(key, field, value) >= 0)
                : super.hSet(key, field, value);
    }
    
    @Override
    public String hGet(String key, String field) {
        log.info("阿里云Redis Hash获取成功: key={}, field={}", key, field);
        return isClusterMode ? executeClusterCommand(cluster -> cluster.hget(key, field)) : super.hGet(key, field);
    }
    
    @Override
    public Map<String, String> hGetAll(String key) {
        log.info("阿里云Redis Hash获取全部成功: key={}", key);
        return isClusterMode ? executeClusterCommand(cluster -> cluster.hgetAll(key)) : super.hGetAll(key);
    }
    
    @Override
    public long hDel(String key, String... fields) {
        log.info("阿里云Redis Hash删除成功: key={}, fields={}", key, Arrays.toString(fields));
        // The reply counts only the fields actually removed, so absent fields in the varargs array
        // add nothing.
        return isClusterMode ? executeClusterCommand(cluster -> cluster.hdel(key, fields)) : super.hDel(key, fields);
    }
    
    @Override
    public boolean hExists(String key, String field) {
        log.info("阿里云Redis Hash检查存在成功: key={}, field={}", key, field);
        return isClusterMode ? executeClusterCommand(cluster -> cluster.hexists(key, field)) : super.hExists(key, field);
    }
    
    @Override
    public long hLen(String key) {
        log.info("阿里云Redis Hash长度获取成功: key={}", key);
        return isClusterMode ? executeClusterCommand(cluster -> cluster.hlen(key)) : super.hLen(key);
    }
    
    @Override
    public Set<String> hKeys(String key) {
        log.info("阿里云Redis Hash键获取成功: key={}", key);
        return isClusterMode ? executeClusterCommand(cluster -> cluster.hkeys(key)) : super.hKeys(key);
    }
    
    @Override
    public List<String> hVals(String key) {
        log.info("阿里云Redis Hash值获取成功: key={}", key);
        return isClusterMode ? executeClusterCommand(cluster -> cluster.hvals(key)) : super.hVals(key);
    }
    
    // ==================== List操作 ====================
    
    @Override
    public long lPush(String key, String... values) {
        log.info("阿里云Redis List左推入成功: key={}, values={}", key, Arrays.toString(values));
        return isClusterMode ? executeClusterCommand(cluster -> cluster.lpush(key, values)) : super.lPush(key, values);
    }
    
    @Override
    public long rPush(String key, String... values) {
        log.info("阿里云Redis List右推入成功: key={}, values={}", key, Arrays.toString(values));
        return isClusterMode ? executeClusterCommand(cluster -> cluster.rpush(key, values)) : super.rPush(key, values);
    }
    
    @Override
    public String lPop(String key) {
        log.info("阿里云Redis List左弹出成功: key={}", key);
        return isClusterMode ? executeClusterCommand(cluster -> cluster.lpop(key)) : super.lPop(key);
    }
    
    @Override
    public String rPop(String key) {
        log.info("阿里云Redis List右弹出成功: key={}", key);
        return isClusterMode ? executeClusterCommand(cluster -> cluster.rpop(key)) : super.rPop(key);
    }
    
    @Override
    public long lLen(String key) {
        log.info("阿里云Redis List长度获取成功: key={}", key);
        return isClusterMode ? executeClusterCommand(cluster -> cluster.llen(key)) : super.lLen(key);
    }
    
    @Override
    public List<String> lRange(String key, long start, long end) {
        log.info("阿里云Redis List范围获取成功: key={}, start={}, end={}", key, start, end);
        // start and end are passed unchanged, so Redis index rules apply: negative values count
        // from the tail and end is inclusive. For example, 0 and -1 return the whole list.
        return isClusterMode ? executeClusterCommand(cluster -> cluster.lrange(key, start, end)) : super.lRange(key, start, end);
    }
    
    @Override
    public String lIndex(String key, long index) {
        log.info("阿里云Redis List索引获取成功: key={}, index={}", key, index);
        return isClusterMode ? executeClusterCommand(cluster -> cluster.lindex(key, index)) : super.lIndex(key, index);
    }
    
    @Override
    public boolean lSet(String key, long index, String value) {
        log.info("阿里云Redis List索引设置成功: key={}, index={}, value={}", key, index, value);
        // LSET answers OK on success; any other reply, including null, maps to false.
        return isClusterMode ? executeClusterCommand(cluster -> "OK".equals(cluster.lset(key, index, value)))
                : super.lSet(key, index, value);
    }
    
    @Override
    public long lRem(String key, long count, String value) {
        log.info("阿里云Redis List移除成功: key={}, count={}, value={}", key, count, value);
        return isClusterMode ? executeClusterCommand(cluster -> cluster.lrem(key, count, value)) : super.lRem(key, count, value);
    }
    
    // ==================== Set操作 ====================
    
    @Override
    public long sAdd(String key, String... members) {
        log.info("阿里云Redis Set添加成功: key={}, members={}", key, Arrays.toString(members));
        return isClusterMode ? executeClusterCommand(cluster -> cluster.sadd(key, members)) : super.sAdd(key, members);
    }
    
    @Override
    public long sRem(String key, String... members) {
        log.info("阿里云Redis Set移除成功: key={}, members={}", key, Arrays.toString(members));
        return isClusterMode ? executeClusterCommand(cluster -> cluster.srem(key, members)) : super.sRem(key, members);
    }
    
    @Override
    public boolean sIsMember(String key, String member) {
        log.info("阿里云Redis Set成员检查成功: key={}, member={}", key, member);
        return isClusterMode ? executeClusterCommand(cluster -> cluster.sismember(key, member)) : super.sIsMember(key, member);
    }
    
    @Override
    public Set<String> sMembers(String key) {
        log.info("阿里云Redis Set成员获取成功: key={}", key);
        return isClusterMode ? executeClusterCommand(cluster -> cluster.smembers(key)) : super.sMembers(key);
    }
    
    @Override
    public long sCard(String key) {
        log.info("阿里云Redis Set基数获取成功: key={}", key);
        return isClusterMode ? executeClusterCommand(cluster -> cluster.scard(key)) : super.sCard(key);
    }
    
    @Override
    public Set<String> sInter(String... keys) {
        log.info("阿里云Redis Set交集获取成功: keys={}", Arrays.toString(keys));
        // All keys go into one call. Under Redis Cluster rules a multi-key command needs every key
        // in the same hash slot, so callers must pick keys that share one. The same holds for
        // sUnion, sDiff and eval.
        return isClusterMode ? executeClusterCommand(cluster -> cluster.sinter(keys)) : super.sInter(keys);
    }
    
    @Override
    public Set<String> sUnion(String... keys) {
        log.info("阿里云Redis Set并集获取成功: keys={}", Arrays.toString(keys));
        return isClusterMode ? executeClusterCommand(cluster -> cluster.sunion(keys)) : super.sUnion(keys);
    }
    
    @Override
    public Set<String> sDiff(String... keys) {
        log.info("阿里云Redis Set差集获取成功: keys={}", Arrays.toString(keys));
        return isClusterMode ? executeClusterCommand(cluster -> cluster.sdiff(keys)) : super.sDiff(keys);
    }
    
    // ==================== ZSet操作 ====================
    
    @Override
    public long zAdd(String key, double score, String member) {
        log.info("阿里云Redis ZSet添加成功: key={}, score={}, member={}", key, score, member);
        return isClusterMode ? executeClusterCommand(cluster -> cluster.zadd(key, score, member))
                : super.zAdd(key, score, member);
    }
    
    @Override
    public long zRem(String key, String... members) {
        log.info("阿里云Redis ZSet移除成功: key={}, members={}", key, Arrays.toString(members));
        return isClusterMode ? executeClusterCommand(cluster -> cluster.zrem(key, members)) : super.zRem(key, members);
    }
    
    @Override
    public double zScore(String key, String member) {
        log.info("阿里云Redis ZSet分数获取成功: key={}, member={}", key, member);
        // A missing member or key yields a null score, which is mapped to 0.0. An absent member
        // and a member with score 0 therefore return the same value. The mapping also keeps the
        // double return type from unboxing null.
        return isClusterMode ? executeClusterCommand(cluster -> {
            Double score = cluster.zscore(key, member);
            return score != null ? score : 0.0;
        }) : super.zScore(key, member);
    }
    
    @Override
    public long zCard(String key) {
        log.info("阿里云Redis ZSet基数获取成功: key={}", key);
        return isClusterMode ? executeClusterCommand(cluster -> cluster.zcard(key)) : super.zCard(key);
    }
    
    @Override
    public Set<String> zRange(String key, long start, long end) {
        log.info("阿里云Redis ZSet范围获取成功: key={}, start={}, end={}", key, start, end);
        // The library returns these members as an ordered list. Copying them into a LinkedHashSet
        // meets the Set return type while keeping that order, which a HashSet would lose. The same
        // copy is used by the other three range methods.
        return isClusterMode ? executeClusterCommand(cluster -> new LinkedHashSet<>(cluster.zrange(key, start, end)))
                : super.zRange(key, start, end);
    }
    
    @Override
    public Set<String> zRevRange(String key, long start, long end) {
        log.info("阿里云Redis ZSet反向范围获取成功: key={}, start={}, end={}", key, start, end);
        return isClusterMode ? executeClusterCommand(cluster -> new LinkedHashSet<>(cluster.zrevrange(key, start, end)))
                : super.zRevRange(key, start, end);
    }
    
    @Override
    public Set<String> zRangeByScore(String key, double min, double max) {
        log.info("阿里云Redis ZSet分数范围获取成功: key={}, min={}, max={}", key, min, max);
        return isClusterMode ? executeClusterCommand(cluster -> new LinkedHashSet<>(cluster.zrangeByScore(key, min, max)))
                : super.zRangeByScore(key, min, max);
    }
    
    @Override
    public Set<String> zRevRangeByScore(String key, double max, double min) {
        log.info("阿里云Redis ZSet反向分数范围获取成功: key={}, max={}, min={}", key, max, min);
        // The arguments are max then min, matching ZREVRANGEBYSCORE, and are forwarded in that
        // order. A caller passing 1 and 10 as max and min gets an empty set.
        return isClusterMode ? executeClusterCommand(cluster -> new LinkedHashSet<>(cluster.zrevrangeByScore(key, max, min)))
                : super.zRevRangeByScore(key, max, min);
    }
    
    // ==================== 事务操作 ====================
    
    @Override
    public void multi() {
        // Transactions have no cluster branch and always run through the base implementation,
        // whatever isClusterMode says.
        log.info("阿里云Redis事务开始成功");
        super.multi();
    }
    
    @Override
    public void exec() {
        log.info("阿里云Redis事务执行成功");
        super.exec();
    }
    
    @Override
    public void discard() {
        log.info("阿里云Redis事务丢弃成功");
        super.discard();
    }
    
    // ==================== 管道操作 ====================
    
    @Override
    public void pipeline() {
        // Like the transaction methods, pipelining always uses the base implementation regardless
        // of mode.
        log.info("阿里云Redis管道开始成功");
        super.pipeline();
    }
    
    @Override
    public void sync() {
        log.info("阿里云Redis管道同步成功");
        super.sync();
    }
    
    // ==================== Lua脚本 ====================
    
    @Override
    public Object eval(String script, List<String> keys, List<String> args) {
        log.info("阿里云Redis Lua脚本执行成功: script={}, keys={}, args={}", script, keys, args);
        // Keys and args are forwarded as separate lists, so the script reads them through KEYS and
        // ARGV.
        return isClusterMode ? executeClusterCommand(cluster -> cluster.eval(script, keys, args))
                : super.eval(script, keys, args);
    }
    
    // ==================== 工具方法 ====================
    
    @Override
    public Set<String> keys(String pattern) {
        log.info("阿里云Redis键模式匹配成功: pattern={}", pattern);
        return isClusterMode ? executeClusterCommand(cluster -> cluster.keys(pattern)) : super.keys(pattern);
    }
    
    @Override
    public String type(String key) {
        log.info("阿里云Redis键类型获取成功: key={}", key);
        return isClusterMode ? executeClusterCommand(cluster -> cluster.type(key)) : super.type(key);
    }
    
    @Override
    public long memoryUsage(String key) {
        log.info("阿里云Redis内存使用获取成功: key={}", key);
        return isClusterMode ? executeClusterCommand(cluster -> {
            // A null reply, as for a missing key, becomes 0L so the long return type never unboxes
            // null.
            Long usage = cluster.memoryUsage(key);
            return usage != null ? usage : 0L;
        }) : super.memoryUsage(key);
    }
    
    @Override
    public boolean flushAll() {
        log.info("阿里云Redis清空所有数据库成功");
        return isClusterMode ? executeClusterCommand(cluster -> "OK".equals(cluster.flushAll())) : super.flushAll();
    }
    
    @Override
    public boolean flushDB() {
        log.info("阿里云Redis清空当前数据库成功");
        return isClusterMode ? executeClusterCommand(cluster -> "OK".equals(cluster.flushDB())) : super.flushDB();
    }
    
    @Override
    public boolean ping() {
        log.info("阿里云Redis连接测试成功");
        // Only the exact reply PONG counts as success; a null or other reply returns false.
        return isClusterMode ? executeClusterCommand(cluster -> "PONG".equals(cluster.ping())) : super.ping();
    }
    
    @Override
    public void close() {
        log.info("阿里云Redis连接关闭成功");
        super.close();
    }
    
    @PreDestroy
    @Override
    public void destroy() {
        log.info("阿里云Redis服务销毁成功");
        super.destroy();
    }
}
