/*
 * Runs the example once for each environment with standard output captured, and checks that the
 * values written were printed back.
 */
package cn.com.elravik.redis.example;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.*;

class RedisExampleTest {

    @ParameterizedTest
    @ValueSource(strings = {"local", "aliyun"})
    void examplePrintsRealResults(String environment) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer immediately.
        System.setOut(new PrintStream(buffer, true));
        try {
            RedisExample.main(new String[] {environment});
        } finally {
            // Restoring System.out in finally keeps later tests printing normally even when main
            // throws.
            System.setOut(out);
        }
        String printed = buffer.toString();
        assertTrue(printed.contains("environment: " + environment), printed);
        assertTrue(printed.contains("get example:greeting = hello"), printed);
        assertTrue(printed.contains("zRange example:scores = [alice, bob, carol]"), printed);
    }
}
