package cn.com.elravik.redis.example;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class RedisExampleTest {

    @Test
    void examplePrintsRealResults() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            RedisExample.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = buffer.toString();
        assertTrue(printed.contains("get example:greeting = hello"), printed);
        assertTrue(printed.contains("zRange example:scores = [alice, bob, carol]"), printed);
    }
}
