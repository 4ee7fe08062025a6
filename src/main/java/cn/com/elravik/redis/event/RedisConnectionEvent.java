/*
 * Records which environment and host:port a connection event concerns, and when it happened.
 */
package cn.com.elravik.redis.event;

import java.util.Date;
import java.util.EventObject;

import lombok.Getter;

/**
 * Redis连接事件（连接成功或断开）
 */
@Getter
public class RedisConnectionEvent extends EventObject {
    private final String environment;
    private final String host;
    private final int port;
    private final Date connectionTime;

    public RedisConnectionEvent(Object source, String environment, String host, int port, Date connectionTime) {
        super(source);
        this.environment = environment;
        this.host = host;
        this.port = port;
        this.connectionTime = connectionTime;
    }

    /**
     * @return 连接时间（毫秒）
     */
    public long getConnectionTime() {
        // This method is declared explicitly, so Lombok does not generate a Date getter for this
        // field. Callers get epoch milliseconds, and a null connection time throws
        // NullPointerException here.
        return connectionTime.getTime();
    }
}
