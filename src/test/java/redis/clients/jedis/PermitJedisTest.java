/*
 * Checks PermitJedis against a live server by reading the free count of its static SEMAPHORE. A
 * CLIENT PAUSE keeps 200 concurrent hget calls blocked with their permits held. While they are
 * held, a further call must answer "-1" at once, and the held calls must then time out and give
 * every permit back.
 */
package redis.clients.jedis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import redis.clients.jedis.exceptions.JedisConnectionException;

/** Runs against the Redis server on localhost:6379; keys start with "test:". */
public class PermitJedisTest {
    private final Jedis admin = new Jedis("localhost", 6379, 10000);

    @Before
    public void fill() {
        admin.hset("test:permit", "f", "a");
    }

    @After
    public void close() {
        admin.ping(); // waits out a CLIENT PAUSE a test started
        admin.close();
    }

    /**
     * The field is static, so the count read here is shared by every PermitJedis in the run.
     */
    private static int permitsLeft() throws Exception {
        Field field = PermitJedis.class.getDeclaredField("SEMAPHORE");
        field.setAccessible(true);
        return ((Semaphore) field.get(null)).availablePermits();
    }

    @Test
    public void hgetReturnsTheValueWhilePermitsAreFree() throws Exception {
        PermitJedis jedis = new PermitJedis("localhost", 1000);
        assertEquals("a", jedis.hget("test:permit", "f"));
        assertNull(jedis.hget("test:permit", "missing"));
        assertEquals(200, permitsLeft());
        jedis.close();
    }

    @Test
    public void withAllPermitsHeldHgetAnswersMinusOneAndTimedOutCallsGiveThemBack() throws Exception {
        admin.clientPause(4000);
        // One thread per call, so all 200 run at once and each holds a permit while the pause
        // blocks the server.
        ExecutorService callers = Executors.newFixedThreadPool(200);
        List<Future<String>> held = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            held.add(callers.submit(() -> new PermitJedis("localhost", 2500).hget("test:permit", "f")));
        }
        // Polls at most 200 times 5 ms, about one second, until the callers have taken every
        // permit.
        for (int wait = 0; wait < 200 && permitsLeft() > 0; wait++) {
            Thread.sleep(5);
        }
        assertEquals(0, permitsLeft());
        long start = System.nanoTime();
        // With no permit free, the call answers "-1" without waiting on the paused server, well
        // inside 500 ms of a 4000 ms pause.
        assertEquals("-1", new PermitJedis("localhost", 2500).hget("test:permit", "f"));
        assertTrue((System.nanoTime() - start) / 1000000 < 500);

        // The 2500 ms bound ends before the 4000 ms pause, so each held call fails, and its future
        // wraps the connection error.
        for (Future<String> call : held) {
            try {
                call.get();
                fail("expected a timeout");
            } catch (ExecutionException e) {
                assertTrue(e.getCause() instanceof JedisConnectionException);
            }
        }
        callers.shutdown();
        assertEquals(200, permitsLeft());
        admin.ping(); // the pause is over
        assertEquals("a", new PermitJedis("localhost", 1000).hget("test:permit", "f"));
    }
}
