/*
 * Bounds how long a caller waits for a chosen set of Redis commands. Each override wraps the
 * inherited Jedis call in a Callable and runs it on one shared thread pool. It then waits on the
 * Future through getResult for at most operationTimeoutInMillis. On failure the caller gets a
 * JedisConnectionException, and a task still running is cancelled and the connection closed.
 * Commands not overridden here run directly on the caller's thread with no such limit.
 */
package redis.clients.jedis;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.exceptions.JedisConnectionException;

public class TimeoutJedis extends Jedis {
    /**
     * Shared by all instances; a cached pool starts a new thread whenever none is idle, so the
     * thread count is not capped here.
     */
    private static final ExecutorService TIMEOUT_EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Per-instance wait limit used by getResult, separate from the int timeout handed to the Jedis
     * constructor.
     */
    private final long operationTimeoutInMillis;

    public TimeoutJedis(final JedisShardInfo shardInfo, final long operationTimeoutInMillis) {
        super(shardInfo);
        this.operationTimeoutInMillis = operationTimeoutInMillis;
    }

    public TimeoutJedis(final String host, final int port, final int timeout, final long operationTimeoutInMillis) {
        super(host, port, timeout);
        this.operationTimeoutInMillis = operationTimeoutInMillis;
    }

    public TimeoutJedis(final String host, final int port, final long operationTimeoutInMillis) {
        super(host, port);
        this.operationTimeoutInMillis = operationTimeoutInMillis;
    }

    public TimeoutJedis(final String host, final long operationTimeoutInMillis) {
        super(host);
        this.operationTimeoutInMillis = operationTimeoutInMillis;
    }

    /**
     * Waits on the caller's thread up to the limit and catches every exception from get: a
     * timeout, an interrupt of the waiting caller, or an ExecutionException wrapping an error from
     * the command itself. In that last case the task has already finished, so cancel returns false
     * and no disconnect happens, yet the error still surfaces as JedisConnectionException.
     */
    private <T> T getResult(Future<T> future) {
        try {
            return future.get(operationTimeoutInMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // Interrupts the worker if the command is still running; has no effect once the task
            // has finished. A command still running would leave its reply on the connection for a
            // later command, so the connection is closed and later commands fail instead.
            if (future.cancel(true)) {//true for interruption while running
                // disconnect runs on the caller's thread while the interrupted worker may still be
                // inside the command on the same connection.
                disconnect();
            }
            throw new JedisConnectionException("fail to complete this operation in time!", e);
        }
    }

    @Override
    public String ping() {
        // The command may still take effect on the server after the caller has timed out and
        // moved on.
        Future<String> future = TIMEOUT_EXECUTOR.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The qualified TimeoutJedis.super is needed because inside the anonymous class a
                // plain super would mean the Callable's own superclass, not Jedis.
                return TimeoutJedis.super.ping();
            }
        });
        return getResult(future);
    }

    @Override
    public String info() {
        Future<String> future = TIMEOUT_EXECUTOR.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return TimeoutJedis.super.info();
            }
        });
        return getResult(future);
    }

    @Override
    public String hget(final String key, final String field) {
        Future<String> future = TIMEOUT_EXECUTOR.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // When reached through PermitJedis.hget, the permit stays held for this whole
                // wait, up to the timeout.
                return TimeoutJedis.super.hget(key, field);
            }
        });
        return getResult(future);
    }

    @Override
    public String get(final String key) {
        Future<String> future = TIMEOUT_EXECUTOR.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return TimeoutJedis.super.get(key);
            }
        });
        return getResult(future);
    }

    @Override
    public String set(final String key, final String value) {
        Future<String> future = TIMEOUT_EXECUTOR.submit(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return TimeoutJedis.super.set(key, value);
            }
        });
        return getResult(future);
    }

    @Override
    public Long incr(final String key) {
        Future<Long> future = TIMEOUT_EXECUTOR.submit(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                // Not idempotent: retrying after a timeout exception may increment twice if the
                // first command reached the server.
                return TimeoutJedis.super.incr(key);
            }
        });
        return getResult(future);
    }

    @Override
    public Long hincrBy(final String key, final String field, final long value) {
        Future<Long> future = TIMEOUT_EXECUTOR.submit(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return TimeoutJedis.super.hincrBy(key, field, value);
            }
        });
        return getResult(future);
    }

    @Override
    public Long sadd(final String key, final String... members) {
        Future<Long> future = TIMEOUT_EXECUTOR.submit(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return TimeoutJedis.super.sadd(key, members);
            }
        });
        return getResult(future);
    }

    @Override
    public Set<String> smembers(final String key) {
        Future<Set<String>> future = TIMEOUT_EXECUTOR.submit(new Callable<Set<String>>() {
            @Override
            public Set<String> call() throws Exception {
                return TimeoutJedis.super.smembers(key);
            }
        });
        return getResult(future);
    }

    @Override
    public Boolean sismember(final String key, final String member) {
        Future<Boolean> future = TIMEOUT_EXECUTOR.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return TimeoutJedis.super.sismember(key, member);
            }
        });
        return getResult(future);
    }
}
