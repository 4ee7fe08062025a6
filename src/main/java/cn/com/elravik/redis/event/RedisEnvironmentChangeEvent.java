/*
 * Records a Redis environment switch: the old and new environment names, a separate environment
 * field, and the time of the switch.
 */
package cn.com.elravik.redis.event;

import java.util.Date;
import java.util.EventObject;

import lombok.Getter;

/**
 * Redis环境切换事件
 */
@Getter
public class RedisEnvironmentChangeEvent extends EventObject {
    private final String environment;
    private final String oldEnvironment;
    private final String newEnvironment;
    private final Date switchTime;

    public RedisEnvironmentChangeEvent(Object source, String environment, String oldEnvironment,
                                       String newEnvironment, Date switchTime) {
        super(source);
        this.environment = environment;
        this.oldEnvironment = oldEnvironment;
        this.newEnvironment = newEnvironment;
        this.switchTime = switchTime;
    }

    /**
     * @return 切换时间（毫秒）
     */
    public long getSwitchTime() {
        // Replaces Lombok's Date getter with one that returns epoch milliseconds; a null switch
        // time throws NullPointerException.
        return switchTime.getTime();
    }
}
