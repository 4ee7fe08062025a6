package cn.com.elravik.redis.event;

/**
 * Redis事件监听器接口
 * 
 */
public interface RedisEventListener {

    /**
     * 连接成功事件
     * @param event 连接事件
     */
    void onConnect(RedisConnectionEvent event);

    /**
     * 连接断开事件
     * @param event 连接事件
     */
    void onDisconnect(RedisConnectionEvent event);

    /**
     * 错误事件
     * @param event 错误事件
     */
    void onError(RedisErrorEvent event);

    /**
     * 重连事件
     * @param event 重连事件
     */
    void onReconnecting(RedisReconnectingEvent event);

    /**
     * 环境切换事件
     * @param event 环境切换事件
     */
    void onEnvironmentChange(RedisEnvironmentChangeEvent event);
}
