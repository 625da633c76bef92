/*
 * Exercises TimeoutJedis, and the constructors of both classes, against a live server. A plain
 * Jedis, admin, resets keys and starts CLIENT PAUSE, which stalls the client under test. A bounded
 * call then fails with a JedisConnectionException carrying a fixed message. The same exception,
 * through an ExecutionException cause, also reports a server error, and a late reply must never be
 * returned by a later call.
 */
package redis.clients.jedis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

/** Runs against the Redis server on localhost:6379; keys start with "test:". */
public class TimeoutJedisTest {
    private final Jedis admin = new Jedis("localhost", 6379, 10000);

    @Before
    public void clean() {
        // Empties every key the tests write, so incr, hset and sadd start from nothing and return
        // 1, 1 and 2.
        admin.del("test:s", "test:h", "test:set", "test:n");
    }

    @After
    public void close() {
        admin.ping(); // waits out a CLIENT PAUSE a test started
        admin.close();
    }

    @Test
    public void commandsReturnTheServersResults() {
        TimeoutJedis jedis = new TimeoutJedis("localhost", 1000);
        assertEquals("PONG", jedis.ping());
        assertTrue(jedis.info().contains("redis_version:"));
        assertEquals("OK", jedis.set("test:s", "v"));
        assertEquals("v", jedis.get("test:s"));
        assertNull(jedis.get("test:missing"));
        assertEquals(Long.valueOf(1), jedis.incr("test:n"));
        assertEquals(Long.valueOf(1), jedis.hset("test:h", "f", "a"));
        assertEquals("a", jedis.hget("test:h", "f"));
        assertNull(jedis.hget("test:h", "missing"));
        assertEquals(Long.valueOf(5), jedis.hincrBy("test:h", "c", 5));
        // The repeated x is counted once, so two members are added.
        assertEquals(Long.valueOf(2), jedis.sadd("test:set", "x", "y", "x"));
        assertEquals(new HashSet<>(Arrays.asList("x", "y")), jedis.smembers("test:set"));
        assertTrue(jedis.sismember("test:set", "x"));
        assertFalse(jedis.sismember("test:set", "z"));
        assertEquals(Long.valueOf(1), jedis.del("test:set"));
        jedis.close();
    }

    @Test
    public void everyConstructorReachesTheServer() {
        // Covers each constructor form of both classes, so a host or port lost in any of them
        // fails the ping.
        Jedis[] all = {
            new TimeoutJedis(new JedisShardInfo("localhost", 6379), 1000),
            new TimeoutJedis("localhost", 6379, 2000, 1000),
            new TimeoutJedis("localhost", 6379, 1000),
            new TimeoutJedis("localhost", 1000),
            new PermitJedis(new JedisShardInfo("localhost", 6379), 1000),
            new PermitJedis("localhost", 6379, 2000, 1000),
            new PermitJedis("localhost", 6379, 1000),
            new PermitJedis("localhost", 1000),
        };
        for (Jedis jedis : all) {
            assertEquals("PONG", jedis.ping());
            jedis.close();
        }
    }

    @Test
    public void aPausedServerFailsTheCallAtTheBound() {
        // The last argument, 500, is the bound the catch measures: the call must fail after about
        // 450 ms and well before the 3000 ms pause ends.
        TimeoutJedis jedis = new TimeoutJedis("localhost", 6379, 10000, 500);
        jedis.ping(); // connect before the pause
        admin.clientPause(3000);
        long start = System.nanoTime();
        try {
            jedis.get("test:s");
            fail("expected a timeout");
        } catch (JedisConnectionException e) {
            long millis = (System.nanoTime() - start) / 1000000;
            assertEquals("fail to complete this operation in time!", e.getMessage());
            assertTrue(e.getCause() instanceof TimeoutException);
            assertTrue("took " + millis + " ms", millis >= 450 && millis < 2000);
        }
    }

    @Test
    public void noCommandAfterATimeoutGetsAnotherCommandsReply() {
        admin.set("test:s", "s");
        admin.set("test:n", "n");
        TimeoutJedis jedis = new TimeoutJedis("localhost", 6379, 10000, 700);
        jedis.ping();
        admin.clientPause(1000);
        // With a 700 ms bound against a 1000 ms pause, any get may time out, and a reply arriving
        // late must not be read by the next get. So "test:s" yields "s" and "test:n" yields "n" or
        // fails, never the other key's value.
        for (String key : new String[] {"test:s", "test:n", "test:s"}) {
            try {
                assertEquals(key.substring(5), jedis.get(key));
            } catch (JedisConnectionException failed) {
                // failing is right; answering with another key's value is not
            }
        }
    }

    @Test
    public void aRefusedCommandSurfacesWithTheServersError() {
        TimeoutJedis jedis = new TimeoutJedis("localhost", 1000);
        jedis.set("test:s", "text");
        // The server refuses incr on "text", and TimeoutJedis reports that refusal with the
        // timeout message, the JedisDataException two causes down.
        try {
            jedis.incr("test:s");
            fail("expected the server's error");
        } catch (JedisConnectionException e) {
            assertEquals("fail to complete this operation in time!", e.getMessage());
            assertTrue(e.getCause() instanceof ExecutionException);
            assertTrue(e.getCause().getCause() instanceof JedisDataException);
        }
        // The refused incr left the value unchanged and the connection usable.
        assertEquals("text", jedis.get("test:s"));
        jedis.close();
    }
}
