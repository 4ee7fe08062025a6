/*
 * Implements the shared Redis command set over one lazily opened Jedis connection per instance,
 * with subclasses supplying a service name and an init hook. The constructor stores the properties
 * and event manager and calls init, which builds the exception handler and connection factory once
 * and then runs onInit. Most commands pass a lambda to executeCommand, which runs it on the shared
 * connection under the instance lock, sends failures to the exception handler, drops the
 * connection on connection errors and rethrows a wrapped exception. Transactions and pipelines are
 * held in fields opened on that same connection and cleared by exec, discard, sync or close, and
 * destroy closes the connection before the factory.
 */
package cn.com.elravik.redis.impl;

import cn.com.elravik.redis.api.IRedisService;
import cn.com.elravik.redis.config.RedisConfigProperties;
import cn.com.elravik.redis.event.RedisEventManager;
import cn.com.elravik.redis.exception.RedisCommandException;
import cn.com.elravik.redis.exception.RedisConnectionException;
import cn.com.elravik.redis.exception.RedisException;
import cn.com.elravik.redis.exception.RedisExceptionHandler;
import cn.com.elravik.redis.factory.RedisConnectionFactory;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Transaction;

/**
 * Redis服务抽象实现类
 * <p>
 * 提供Redis数据库的通用操作实现，包括连接管理、命令执行、异常处理等
 * </p>
 * <p>
 * 具体的业务服务类需要继承此类并实现{@link #onInit()}方法来自定义初始化逻辑
 * </p>
 */
@Slf4j
public abstract class AbstractRedisServiceImpl implements IRedisService {

    /**
     * Redis配置属性
     */
    protected RedisConfigProperties redisProperties;

    /**
     * Redis事件管理器
     */
    protected RedisEventManager eventManager;

    /**
     * Redis连接工厂
     */
    protected RedisConnectionFactory connectionFactory;

    /**
     * Redis异常处理器
     */
    protected RedisExceptionHandler exceptionHandler;

    /**
     * Redis连接实例
     */
    protected Jedis jedis;

    /**
     * Redis管道实例
     */
    protected Pipeline pipeline;

    /**
     * Redis事务实例
     */
    protected Transaction transaction;

    /**
     * 构造函数，注入配置和事件管理器
     *
     * @param redisProperties Redis配置属性
     * @param eventManager Redis事件管理器
     */
    public AbstractRedisServiceImpl(RedisConfigProperties redisProperties, RedisEventManager eventManager) {
        this.redisProperties = redisProperties;
        this.eventManager = eventManager;
        // Because init runs inside this constructor, onInit executes before any subclass
        // constructor body or field initializer has run, so the hook can only rely on state set up
        // here.
        init();
    }

    /**
     * 初始化方法
     * <p>
     * 初始化异常处理器、连接工厂，并调用子类的初始化逻辑
     * </p>
     */
    @PostConstruct
    public void init() {
        // 构造函数已初始化过，容器随后再调用时直接返回，不再建第二个连接工厂
        if (connectionFactory != null) {
            return;
        }
        // 初始化异常处理器
        this.exceptionHandler = new RedisExceptionHandler(eventManager);

        // 初始化连接工厂
        this.connectionFactory = new RedisConnectionFactory(redisProperties, eventManager);

        // 调用子类实现的初始化方法
        onInit();
    }

    /**
     * 获取Redis连接
     *
     * @return Redis连接实例
     */
    protected synchronized Jedis getJedis() {
        // One connection is created lazily and then shared by every command, transaction and
        // pipeline of this instance until it is cleared. Jedis is not thread-safe, so every method
        // that uses it is synchronized on this instance.
        if (jedis == null) {
            jedis = connectionFactory.getConnection();
        }
        return jedis;
    }

    /**
     * 执行Redis命令并处理异常
     *
     * @param operation Redis操作函数
     * @param <T> 返回值类型
     * @return 操作结果
     */
    protected synchronized <T> T executeCommand(Function<Jedis, T> operation) {
        try {
            // getJedis is also synchronized on this instance, so the nested call reenters the lock
            // already held here and opens the connection on first use.
            return operation.apply(getJedis());
        } catch (Exception e) {
            try {
                // Only a RedisException thrown by the handler is caught and logged here; any other
                // exception it throws escapes without the wrapping below.
                exceptionHandler.handleException(e, this, redisProperties.getEnvironment());
            } catch (RedisException ex) {
                log.error("{}Redis命令执行异常", getServiceName(), ex);
                // 如果是连接异常，重置连接
                if (ex instanceof RedisConnectionException) {
                    // Closing and nulling the shared connection after a connection error makes the
                    // next getJedis call ask the factory for a fresh one instead of reusing a
                    // broken socket.
                    if (jedis != null) {
                        jedis.close();
                    }
                    jedis = null;
                }
            }
            // Reached whether or not the handler threw, so every failed command surfaces as an
            // ExecutionException wrapping the original exception rather than the handler's.
            throw new RedisCommandException.ExecutionException(getServiceName() + "Redis命令执行失败: " + e.getMessage(), e);
        }
    }

    /**
     * 获取Redis服务名称
     *
     * @return 服务名称
     */
    protected abstract String getServiceName();

    /**
     * 初始化回调方法，由子类实现
     * <p>
     * 子类可以在此方法中进行自定义初始化
     * </p>
     */
    protected abstract void onInit();

    // ================= 基础操作 =================

    @Override
    public boolean set(String key, String value) {
        // The SET reply is not inspected, so the method returns true whenever the command
        // completes without an exception.
        return executeCommand(jedis -> {
            jedis.set(key, value);
            return true;
        });
    }

    @Override
    public boolean setEx(String key, String value, long expireSeconds) {
        // Jedis takes the seconds before the value, which is why the argument order differs from
        // this method's signature.
        return executeCommand(jedis -> {
            jedis.setex(key, expireSeconds, value);
            return true;
        });
    }

    @Override
    public String get(String key) {
        // Jedis returns null for a missing key, and that null is passed straight to the caller.
        return executeCommand(jedis -> jedis.get(key));
    }

    @Override
    public boolean del(String key) {
        // DEL returns the number of keys removed, so a key that did not exist yields false.
        return executeCommand(jedis -> jedis.del(key) > 0);
    }

    @Override
    public boolean exists(String key) {
        return executeCommand(jedis -> jedis.exists(key));
    }

    @Override
    public long expire(String key, long seconds) {
        // Redis replies 1 when the timeout was set and 0 when the key does not exist.
        return executeCommand(jedis -> jedis.expire(key, seconds));
    }

    @Override
    public long ttl(String key) {
        // Redis replies -2 for a missing key and -1 for a key with no expiry; other values are
        // remaining seconds.
        return executeCommand(jedis -> jedis.ttl(key));
    }

    // ================= Hash操作 =================

    @Override
    public boolean hSet(String key, String field, String value) {
        // HSET counts only newly added fields and returns 0 when it overwrites one, so any
        // reply, like set's, means the value was written.
        return executeCommand(jedis -> jedis.hset(key, field, value) >= 0);
    }

    @Override
    public String hGet(String key, String field) {
        return executeCommand(jedis -> jedis.hget(key, field));
    }

    @Override
    public Map<String, String> hGetAll(String key) {
        return executeCommand(jedis -> jedis.hgetAll(key));
    }

    @Override
    public long hDel(String key, String... fields) {
        // Returns how many of the given fields were actually removed; fields that were absent are
        // not counted.
        return executeCommand(jedis -> jedis.hdel(key, fields));
    }

    @Override
    public boolean hExists(String key, String field) {
        return executeCommand(jedis -> jedis.hexists(key, field));
    }

    @Override
    public long hLen(String key) {
        return executeCommand(jedis -> jedis.hlen(key));
    }

    @Override
    public Set<String> hKeys(String key) {
        return executeCommand(jedis -> jedis.hkeys(key));
    }

    @Override
    public List<String> hVals(String key) {
        return executeCommand(jedis -> jedis.hvals(key));
    }

    // ================= List操作 =================

    @Override
    public long lPush(String key, String... values) {
        return executeCommand(jedis -> jedis.lpush(key, values));
    }

    @Override
    public long rPush(String key, String... values) {
        return executeCommand(jedis -> jedis.rpush(key, values));
    }

    @Override
    public String lPop(String key) {
        return executeCommand(jedis -> jedis.lpop(key));
    }

    @Override
    public String rPop(String key) {
        return executeCommand(jedis -> jedis.rpop(key));
    }

    @Override
    public long lLen(String key) {
        return executeCommand(jedis -> jedis.llen(key));
    }

    @Override
    public List<String> lRange(String key, long start, long end) {
        // Both indexes are inclusive and may be negative, so start 0 and end -1 returns the whole
        // list.
        return executeCommand(jedis -> jedis.lrange(key, start, end));
    }

    @Override
    public String lIndex(String key, long index) {
        // A negative index counts from the tail, for example -1 is the last element; an
        // out-of-range index gives null.
        return executeCommand(jedis -> jedis.lindex(key, index));
    }

    @Override
    public boolean lSet(String key, long index, String value) {
        return executeCommand(jedis -> {
            // LSET fails when the index is out of range, and that error reaches the caller as the
            // ExecutionException thrown by executeCommand.
            jedis.lset(key, index, value);
            return true;
        });
    }

    @Override
    public long lRem(String key, long count, String value) {
        // A positive count removes matches from the head, a negative one from the tail, and 0
        // removes every match.
        return executeCommand(jedis -> jedis.lrem(key, count, value));
    }

    // ================= Set操作 =================

    @Override
    public long sAdd(String key, String... members) {
        return executeCommand(jedis -> jedis.sadd(key, members));
    }

    @Override
    public long sRem(String key, String... members) {
        return executeCommand(jedis -> jedis.srem(key, members));
    }

    @Override
    public boolean sIsMember(String key, String member) {
        return executeCommand(jedis -> jedis.sismember(key, member));
    }

    @Override
    public Set<String> sMembers(String key) {
        return executeCommand(jedis -> jedis.smembers(key));
    }

    @Override
    public long sCard(String key) {
        return executeCommand(jedis -> jedis.scard(key));
    }

    @Override
    public Set<String> sInter(String... keys) {
        return executeCommand(jedis -> jedis.sinter(keys));
    }

    @Override
    public Set<String> sUnion(String... keys) {
        return executeCommand(jedis -> jedis.sunion(keys));
    }

    @Override
    public Set<String> sDiff(String... keys) {
        return executeCommand(jedis -> jedis.sdiff(keys));
    }

    // ================= SortedSet操作 =================

    @Override
    public long zAdd(String key, double score, String member) {
        // ZADD replies 1 for a new member and 0 when it only updates an existing member's score.
        return executeCommand(jedis -> jedis.zadd(key, score, member));
    }

    @Override
    public long zRem(String key, String... members) {
        return executeCommand(jedis -> jedis.zrem(key, members));
    }

    @Override
    public double zScore(String key, String member) {
        return executeCommand(jedis -> {
            Double score = jedis.zscore(key, member);
            // A missing member maps to 0.0, so callers cannot tell it apart from a member whose
            // score is exactly 0.
            return score != null ? score : 0.0;
        });
    }

    @Override
    public long zCard(String key) {
        return executeCommand(jedis -> jedis.zcard(key));
    }

    @Override
    public Set<String> zRange(String key, long start, long end) {
        // Copying into a LinkedHashSet keeps the rank order from ZRANGE.
        return executeCommand(jedis -> new LinkedHashSet<>(jedis.zrange(key, start, end)));
    }

    @Override
    public Set<String> zRevRange(String key, long start, long end) {
        return executeCommand(jedis -> new LinkedHashSet<>(jedis.zrevrange(key, start, end)));
    }

    @Override
    public Set<String> zRangeByScore(String key, double min, double max) {
        // Both bounds are inclusive. For example, min 1.0 and max 3.0 includes members scored
        // exactly 1.0 or 3.0. The LinkedHashSet copy keeps the score order.
        return executeCommand(jedis -> new LinkedHashSet<>(jedis.zrangeByScore(key, min, max)));
    }

    @Override
    public Set<String> zRevRangeByScore(String key, double max, double min) {
        // The maximum comes first to match ZREVRANGEBYSCORE, and the result is ordered from high
        // score to low.
        return executeCommand(jedis -> new LinkedHashSet<>(jedis.zrevrangeByScore(key, max, min)));
    }

    // ================= 事务操作 =================

    @Override
    public synchronized void multi() {
        try {
            // Calling multi again replaces the stored transaction reference without ending the
            // previous one.
            transaction = getJedis().multi();
        } catch (Exception e) {
            log.error("开启{}事务失败", getServiceName(), e);
            throw new RedisCommandException.ExecutionException("开启事务失败: " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void exec() {
        if (transaction == null) {
            // Without a prior multi this throws a plain RedisCommandException, not the
            // ExecutionException used for failures during execution.
            throw new RedisCommandException("事务未开启，无法执行");
        }

        try {
            // The exec replies are discarded, and the field is cleared on both success and failure
            // so that a later multi can start cleanly.
            transaction.exec();
            transaction = null;
        } catch (Exception e) {
            log.error("执行{}事务失败", getServiceName(), e);
            transaction = null;
            throw new RedisCommandException.ExecutionException("执行事务失败: " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void discard() {
        if (transaction == null) {
            throw new RedisCommandException("事务未开启，无法取消");
        }

        try {
            // Clearing the reference in both branches means discard never leaves a stale
            // transaction behind, even when the server call fails.
            transaction.discard();
            transaction = null;
        } catch (Exception e) {
            log.error("取消{}事务失败", getServiceName(), e);
            transaction = null;
            throw new RedisCommandException.ExecutionException("取消事务失败: " + e.getMessage(), e);
        }
    }

    // ================= 管道操作 =================

    @Override
    public synchronized void pipeline() {
        try {
            // The pipeline shares the single connection, and calling pipeline again replaces the
            // stored reference.
            pipeline = getJedis().pipelined();
        } catch (Exception e) {
            log.error("开启{}管道失败", getServiceName(), e);
            throw new RedisCommandException.ExecutionException("开启管道失败: " + e.getMessage(), e);
        }
    }

    @Override
    public synchronized void sync() {
        if (pipeline == null) {
            throw new RedisCommandException("管道未开启，无法同步");
        }

        try {
            // Responses are flushed and read but not returned; the field is reset either way so
            // the next pipeline call starts fresh.
            pipeline.sync();
            pipeline = null;
        } catch (Exception e) {
            log.error("同步{}管道失败", getServiceName(), e);
            pipeline = null;
            throw new RedisCommandException.ExecutionException("同步管道失败: " + e.getMessage(), e);
        }
    }

    // ================= 脚本操作 =================

    @Override
    public Object eval(String script, List<String> keys, List<String> args) {
        // Keys and args are passed as separate lists, matching the KEYS and ARGV arrays the script
        // sees.
        return executeCommand(jedis -> jedis.eval(script, keys, args));
    }

    // ================= 其他操作 =================

    @Override
    public synchronized boolean ping() {
        try {
            // A healthy server answers PONG; on any exception the connection is closed and cleared
            // and false is returned instead of throwing.
            return "PONG".equals(getJedis().ping());
        } catch (Exception e) {
            log.error("{}Redis ping失败", getServiceName(), e);
            if (jedis != null) {
                jedis.close();
            }
            jedis = null;
            return false;
        }
    }

    @Override
    public synchronized void close() {
        // Each field is nulled in finally so a failing close still leaves the instance ready to
        // reconnect on the next command.
        if (jedis != null) {
            try {
                jedis.close();
            } catch (Exception e) {
                log.error("关闭{}Redis连接失败", getServiceName(), e);
            } finally {
                jedis = null;
            }
        }

        if (pipeline != null) {
            try {
                pipeline.close();
            } catch (Exception e) {
                log.error("关闭{}Redis管道失败", getServiceName(), e);
            } finally {
                pipeline = null;
            }
        }

        // 重置事务引用
        transaction = null;
    }

    @Override
    public Set<String> keys(String pattern) {
        // The pattern uses Redis glob syntax, for example user:* matches every key starting with
        // user:.
        return executeCommand(jedis -> jedis.keys(pattern));
    }

    @Override
    public String type(String key) {
        return executeCommand(jedis -> jedis.type(key));
    }

    @Override
    public long memoryUsage(String key) {
        return executeCommand(jedis -> {
            Long usage = jedis.memoryUsage(key);
            // Redis gives no reply for a missing key, which is mapped to 0.
            return usage != null ? usage : 0L;
        });
    }

    @Override
    public boolean flushAll() {
        // Returns true only when the server replies OK, which wipes every database, not just the
        // selected one.
        return executeCommand(jedis -> "OK".equals(jedis.flushAll()));
    }

    @Override
    public boolean flushDB() {
        // Unlike flushAll, this clears only the database the shared connection currently has
        // selected.
        return executeCommand(jedis -> "OK".equals(jedis.flushDB()));
    }

    /**
     * 销毁方法
     * <p>
     * 在Spring容器销毁时自动调用，释放资源
     * </p>
     */
    @PreDestroy
    public void destroy() {
        // The connection is released first, then the factory that produced it is closed.
        close();
        if (connectionFactory != null) {
            connectionFactory.close();
        }
    }
}
