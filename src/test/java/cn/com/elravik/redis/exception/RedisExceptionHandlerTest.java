/*
 * Pins down how the exception handler sorts raw exceptions by their message. Connection failures
 * are only reported as error events. Every other failure is reported and then rethrown as a typed
 * exception with a matching code. Each test gets a fresh handler and recording listener, so error
 * indexes start at zero.
 */
package cn.com.elravik.redis.exception;

import cn.com.elravik.redis.RecordingListener;
import cn.com.elravik.redis.event.RedisErrorEvent.ErrorType;
import cn.com.elravik.redis.event.RedisEventManager;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RedisExceptionHandlerTest {

    private final RecordingListener listener = new RecordingListener();
    private final RedisExceptionHandler handler;

    RedisExceptionHandlerTest() {
        RedisEventManager eventManager = new RedisEventManager();
        eventManager.addListener(listener);
        handler = new RedisExceptionHandler(eventManager);
    }

    /**
     * assertThrows also accepts subclasses, so the exact class is checked separately. The last
     * recorded error event must carry the expected category.
     */
    private void assertRethrown(String message, Class<? extends RedisException> type, ErrorType errorType, String code) {
        RedisException e = assertThrows(type, () -> handler.handleException(new RuntimeException(message), this, "local"));
        assertEquals(type, e.getClass());
        assertEquals(code, e.getErrorCode());
        assertEquals(errorType, listener.errors.get(listener.errors.size() - 1).getErrorType());
    }

    @Test
    void connectionErrorsAreReportedWithoutRethrow() {
        // This message mentions both timeout and auth but is expected as TIMEOUT, so the timeout
        // check wins over the auth check.
        handler.handleException(new RuntimeException("read timeout on auth"), this, "local");
        handler.handleException(new RuntimeException("connection lost: wrong password"), this, "local");
        handler.handleException(new RuntimeException("Connection refused"), this, "local");
        assertEquals(ErrorType.CONNECTION_ERROR, listener.errors.get(0).getErrorType());
        assertEquals("REDIS_CONNECTION_TIMEOUT", listener.errors.get(0).getErrorCode());
        assertEquals("REDIS_CONNECTION_AUTH", listener.errors.get(1).getErrorCode());
        assertEquals("REDIS_CONNECTION_NETWORK", listener.errors.get(2).getErrorCode());
    }

    @Test
    void otherErrorsAreClassifiedAndRethrown() {
        // The message also contains type, yet SyntaxException is expected, so syntax is matched
        // before type.
        assertRethrown("syntax error near type", RedisCommandException.SyntaxException.class,
                ErrorType.COMMAND_ERROR, "REDIS_COMMAND_SYNTAX");
        assertRethrown("wrong type", RedisCommandException.TypeException.class, ErrorType.COMMAND_ERROR, "REDIS_COMMAND_TYPE");
        assertRethrown("unknown command", RedisCommandException.ExecutionException.class,
                ErrorType.COMMAND_ERROR, "REDIS_COMMAND_EXECUTION");
        assertRethrown("quota exceeded", AliyunRedisException.QuotaLimitException.class,
                ErrorType.ALIYUN_ERROR, "ALIYUN_REDIS_QUOTA_LIMIT");
        assertRethrown("aliyun instance not found", AliyunRedisException.InstanceNotFoundException.class,
                ErrorType.ALIYUN_ERROR, "ALIYUN_REDIS_INSTANCE_NOT_FOUND");
        assertRethrown("config missing", RedisEnvironmentException.ConfigMissingException.class,
                ErrorType.ENVIRONMENT_ERROR, "REDIS_ENV_CONFIG_MISSING");
        assertRethrown("environment switch", RedisEnvironmentException.SwitchException.class,
                ErrorType.ENVIRONMENT_ERROR, "REDIS_ENV_SWITCH");
        // A null message must not break classification; it falls through to the generic
        // REDIS_ERROR code.
        assertRethrown(null, RedisException.class, ErrorType.UNKNOWN_ERROR, "REDIS_ERROR");
        // Lowercase read timeout counts as a connection error in the test above, but Read Timeout
        // is expected as unknown and is rethrown, so the match depends on case.
        assertRethrown("Read Timeout", RedisException.class, ErrorType.UNKNOWN_ERROR, "REDIS_ERROR");

        RedisException original = new RedisEnvironmentException("x");
        // An exception that is already a RedisException is rethrown as the same instance, not
        // wrapped.
        assertSame(original, assertThrows(RedisException.class, () -> handler.handleException(original, this, "local")));
    }
}
