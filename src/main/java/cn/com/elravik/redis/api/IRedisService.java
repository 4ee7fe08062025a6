/*
 * Declares the synchronous, string-based operations a Redis client wrapper offers, grouped by data
 * type: plain keys, hashes, lists, sets and sorted sets. It adds transaction control (multi with
 * exec or discard), pipelining (pipeline then sync), Lua evaluation, key inspection and
 * whole-database commands such as flushAll. Counting and removing calls return long counts, while
 * writes that succeed or fail return boolean. The connection settings come from IRedisConfig.
 * Implementations decide how the multi and pipeline modes are held between calls, and close ends
 * the pool.
 */
package cn.com.elravik.redis.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Redis服务统一操作接口
 * 支持阿里云Redis的所有数据类型操作、事务和管道
 * 
 */
public interface IRedisService {

    // -------------------------- 字符串操作 --------------------------
    
    /**
     * 设置键值对
     * 
     */
    boolean set(String key, String value);

    /**
     * 设置键值对并设置过期时间
     * 
     */
    boolean setEx(String key, String value, long seconds);
    
    /**
     * 获取值
     * 
     */
    String get(String key);
    
    /**
     * 删除键
     * 
     */
    boolean del(String key);
    
    /**
     * 判断键是否存在
     * 
     */
    boolean exists(String key);
    
    /**
     * 设置键的过期时间
     * 
     */
    long expire(String key, long seconds);
    
    /**
     * 获取键的剩余过期时间
     * 
     */
    long ttl(String key);

    // -------------------------- 哈希操作 --------------------------
    
    /**
     * 设置哈希字段值
     * 
     */
    boolean hSet(String key, String field, String value);
    
    /**
     * 获取哈希字段值
     * 
     */
    String hGet(String key, String field);
    
    /**
     * 获取哈希所有字段和值
     * 
     */
    Map<String, String> hGetAll(String key);
    
    /**
     * 删除哈希字段
     * 
     */
    long hDel(String key, String... fields);
    
    /**
     * 判断哈希字段是否存在
     * 
     */
    boolean hExists(String key, String field);
    
    /**
     * 获取哈希字段数量
     * 
     */
    long hLen(String key);
    
    /**
     * 获取哈希所有字段
     * 
     */
    Set<String> hKeys(String key);
    
    /**
     * 获取哈希所有值
     * 
     */
    List<String> hVals(String key);

    // -------------------------- 列表操作 --------------------------
    
    /**
     * 从列表左侧插入元素
     * 
     */
    long lPush(String key, String... values);
    
    /**
     * 从列表右侧插入元素
     * 
     */
    long rPush(String key, String... values);
    
    /**
     * 从列表左侧弹出元素
     * 
     */
    String lPop(String key);

    /**
     * 从列表右侧弹出元素
     * 
     */
    String rPop(String key);
    
    /**
     * 获取列表长度
     * 
     */
    long lLen(String key);
    
    /**
     * 获取列表指定范围元素
     * 
     */
    List<String> lRange(String key, long start, long stop);
    
    /**
     * 获取列表指定索引元素
     * 
     */
    String lIndex(String key, long index);
    
    /**
     * 设置列表指定索引元素值
     * 
     */
    boolean lSet(String key, long index, String value);
    
    /**
     * 删除列表中元素
     * 
     */
    long lRem(String key, long count, String value);

    // -------------------------- 集合操作 --------------------------
    
    /**
     * 向集合添加元素
     * 
     */
    long sAdd(String key, String... members);
    
    /**
     * 删除集合中元素
     * 
     */
    long sRem(String key, String... members);
    
    /**
     * 判断元素是否在集合中
     * 
     */
    boolean sIsMember(String key, String member);
    
    /**
     * 获取集合所有元素
     * 
     */
    Set<String> sMembers(String key);
    
    /**
     * 获取集合元素数量
     * 
     */
    long sCard(String key);

    /**
     * Takes its keys as varargs, like sUnion and sDiff, so one call can combine any number of
     * sets. In Redis SINTER a key that does not exist counts as an empty set, which makes the
     * whole intersection empty.
     */
    Set<String> sInter(String... keys);
    
    /**
     * 获取集合并集
     * 
     */
    Set<String> sUnion(String... keys);
    
    /**
     * 获取集合差集
     * 
     */
    Set<String> sDiff(String... keys);

    // -------------------------- 有序集合操作 --------------------------
    
    /**
     * 向有序集合添加元素
     * 
     */
    long zAdd(String key, double score, String member);
    
    /**
     * 删除有序集合中元素
     * 
     */
    long zRem(String key, String... members);
    
    /**
     * 获取元素分数
     * 
     */
    double zScore(String key, String member);
    
    /**
     * 获取有序集合元素数量
     * 
     */
    long zCard(String key);

    /**
     * start and stop are rank positions that Redis treats as inclusive at both ends, and negative
     * values count back from the highest rank, so 0 and -1 ask for every member. The result is
     * typed only as Set, so whether it keeps score order depends on the Set the implementation
     * returns.
     */
    Set<String> zRange(String key, long start, long stop);
    
    /**
     * 获取有序集合逆序指定范围元素
     * 
     */
    Set<String> zRevRange(String key, long start, long stop);
    
    /**
     * 获取有序集合指定分数范围元素
     * 
     */
    Set<String> zRangeByScore(String key, double min, double max);
    
    /**
     * 获取有序集合逆序指定分数范围元素
     * 
     */
    Set<String> zRevRangeByScore(String key, double max, double min);

    // -------------------------- 事务和管道 --------------------------
    
    /**
     * 开启事务
     * 
     */
    void multi();

    /**
     * 提交事务
     * 
     */
    void exec();
    
    /**
     * 放弃事务
     * 
     */
    void discard();

    /**
     * 开启管道
     * 
     */
    void pipeline();
    
    /**
     * 同步管道指令
     * 
     */
    void sync();

    // -------------------------- 其他操作 --------------------------
    
    /**
     * 执行Lua脚本
     * 
     */
    Object eval(String script, List<String> keys, List<String> args);

    /**
     * 获取匹配的键列表（适用于小测试环境，慎用于生产）
     * 
     */
    Set<String> keys(String pattern);

    /**
     * 获取key的类型
     * 
     */
    String type(String key);

    /**
     * 获取key占用的内存字节数
     * 
     */
    long memoryUsage(String key);

    /**
     * 清空所有键
     * 
     */
    boolean flushAll();

    /**
     * 清空当前数据库
     * 
     */
    boolean flushDB();

    /**
     * 检查连接是否正常
     * 
     */
    boolean ping();
    
    /**
     * 关闭连接池
     * 
     */
    void close();
}
