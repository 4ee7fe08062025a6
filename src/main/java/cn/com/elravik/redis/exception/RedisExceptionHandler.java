/*
 * Turns any Throwable from a Redis call into a RedisException subclass, reports it to
 * RedisEventManager as a RedisErrorEvent, then rethrows it unless it counts as a connection error.
 * handleException runs these steps in a fixed order: convert, classify, fire, decide. Listeners
 * therefore see every error, including the ones that are swallowed. Foreign exceptions are sorted
 * only by case-sensitive substrings of their message, and the keyword groups are tried in a fixed
 * order where the first match wins.
 */
package cn.com.elravik.redis.exception;

import cn.com.elravik.redis.event.RedisErrorEvent;
import cn.com.elravik.redis.event.RedisEventManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redis异常统一处理器
 * 统一处理各种Redis操作异常，包括事件通知
 * 
 */
public class RedisExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(RedisExceptionHandler.class);
    /**
     * Called once for every handled exception. The constructor does not check it, so it must be
     * set before handleException runs.
     */
    private final RedisEventManager eventManager;

    public RedisExceptionHandler(RedisEventManager eventManager) {
        this.eventManager = eventManager;
    }

    /**
     * 处理Redis异常，转换为RedisException
     * 
     * @param e 原始异常
     * @param source 事件源
     * @param environment 环境
     * @throws RedisException 转换后的Redis异常
     */
    public void handleException(Throwable e, Object source, String environment) throws RedisException {
        // 1. 异常转换
        RedisException redisException = convertException(e);

        // 2. 确定错误类型
        RedisErrorEvent.ErrorType errorType = determineErrorType(redisException);

        // 3. 创建错误事件
        RedisErrorEvent errorEvent = new RedisErrorEvent(
            source, environment, errorType, redisException.getMessage(), redisException, redisException.getErrorCode());

        // 4. 触发错误事件
        eventManager.fireErrorEvent(errorEvent);

        // 5. 根据错误类型决定是否重新抛出异常
        if (shouldRethrow(errorType)) {
            // A connection error returns normally instead. The caller carries on, and a
            // TimeoutException, for example, reaches only the listeners.
            throw redisException;
        }
    }

    /**
     * 转换异常为RedisException
     * 
     * @param e 原始异常
     * @return Redis异常
     */
    private RedisException convertException(Throwable e) {
        // 如果已经是RedisException，直接返回
        if (e instanceof RedisException) {
            // The exception is kept as it is, with its own error code. No prefix or wrapping is
            // added, so it is neither reclassified nor double-wrapped.
            return (RedisException) e;
        }

        // 根据异常消息或类型进行分类
        String message = e.getMessage();
        if (message == null) {
            // A message-less exception is matched by its class name. For example,
            // java.lang.NullPointerException contains no keyword, so it becomes the generic
            // RedisException "Redis异常: java.lang.NullPointerException".
            message = e.getClass().getName();
        }

        // 连接异常
        if (message.contains("connection") || message.contains("timeout") || 
            message.contains("network") || message.contains("refused")) {
            // "timeout" is checked before auth, so "auth timeout on connection" becomes
            // TimeoutException. Other messages in this group fall to NetworkException, such as
            // "Connection refused", which matches only "refused" because the check is
            // case-sensitive.
            if (message.contains("timeout")) {
                return new RedisConnectionException.TimeoutException("连接超时: " + message, e);
            } else if (message.contains("auth") || message.contains("password")) {
                return new RedisConnectionException.AuthenticationException("认证失败: " + message, e);
            } else {
                return new RedisConnectionException.NetworkException("网络异常: " + message, e);
            }
        }

        // 命令异常
        if (message.contains("command") || message.contains("syntax") || 
            message.contains("argument") || message.contains("type")) {
            // "syntax" wins over "type", so "syntax error near type" becomes SyntaxException. A
            // message with only "command" or "argument" becomes ExecutionException.
            if (message.contains("syntax")) {
                return new RedisCommandException.SyntaxException("命令语法错误: " + message, e);
            } else if (message.contains("type")) {
                return new RedisCommandException.TypeException("命令类型错误: " + message, e);
            } else {
                return new RedisCommandException.ExecutionException("命令执行错误: " + message, e);
            }
        }

        // 阿里云相关异常
        if (message.contains("Aliyun") || message.contains("aliyun") || 
            message.contains("quota") || message.contains("permission")) {
            // Reached only when no connection or command keyword matched. "denied" alone does not
            // enter this group, and InstanceNotFound needs both "instance" and "not found" on top
            // of an Aliyun or quota keyword.
            if (message.contains("quota")) {
                return new AliyunRedisException.QuotaLimitException("阿里云配额限制: " + message, e);
            } else if (message.contains("permission") || message.contains("denied")) {
                return new AliyunRedisException.PermissionDeniedException("阿里云权限不足: " + message, e);
            } else if (message.contains("instance") && message.contains("not found")) {
                return new AliyunRedisException.InstanceNotFoundException("阿里云实例不存在: " + message, e);
            } else if (message.contains("VPC") || message.contains("vpc")) {
                return new AliyunRedisException.VpcNetworkException("阿里云VPC网络异常: " + message, e);
            } else {
                return new AliyunRedisException("阿里云Redis异常: " + message, e);
            }
        }

        // 环境配置异常
        if (message.contains("environment") || message.contains("config")) {
            // Checked after the Aliyun group, so "aliyun config missing" has already become a
            // plain AliyunRedisException. "config not found" without an Aliyun keyword becomes
            // ConfigMissingException.
            if (message.contains("missing") || message.contains("not found")) {
                return new RedisEnvironmentException.ConfigMissingException("配置缺失: " + message, e);
            } else if (message.contains("undefined")) {
                return new RedisEnvironmentException.UndefinedEnvironmentException("环境未定义: " + message, e);
            } else if (message.contains("switch")) {
                return new RedisEnvironmentException.SwitchException("环境切换失败: " + message, e);
            } else {
                return new RedisEnvironmentException("环境异常: " + message, e);
            }
        }

        // 默认返回通用Redis异常
        return new RedisException("Redis异常: " + message, e);
    }

    /**
     * 根据异常确定错误类型
     * 
     * @param e Redis异常
     * @return 错误类型
     */
    private RedisErrorEvent.ErrorType determineErrorType(RedisException e) {
        // Nested subclasses match through their parent class, so a TimeoutException gives
        // CONNECTION_ERROR. Only a RedisException outside these four families gives UNKNOWN_ERROR.
        if (e instanceof RedisConnectionException) {
            return RedisErrorEvent.ErrorType.CONNECTION_ERROR;
        } else if (e instanceof RedisCommandException) {
            return RedisErrorEvent.ErrorType.COMMAND_ERROR;
        } else if (e instanceof RedisEnvironmentException) {
            return RedisErrorEvent.ErrorType.ENVIRONMENT_ERROR;
        } else if (e instanceof AliyunRedisException) {
            return RedisErrorEvent.ErrorType.ALIYUN_ERROR;
        } else {
            return RedisErrorEvent.ErrorType.UNKNOWN_ERROR;
        }
    }

    /**
     * 判断是否应该重新抛出异常
     * 
     * @param errorType 错误类型
     * @return 是否重新抛出
     */
    private boolean shouldRethrow(RedisErrorEvent.ErrorType errorType) {
        // 连接异常不重新抛出，其他异常重新抛出
        return errorType != RedisErrorEvent.ErrorType.CONNECTION_ERROR;
    }
}
