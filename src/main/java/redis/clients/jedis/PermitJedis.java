/*
 * Limits how many hget calls run at once, counted across all instances in the process, on top of
 * the time limit inherited from TimeoutJedis; a call that finds no free permit is refused rather
 * than queued.
 */
package redis.clients.jedis;

import java.util.concurrent.Semaphore;

public class PermitJedis extends TimeoutJedis {
    private static final int PERMITS = 200;
    /**
     * Static, so the 200 permits are shared by every instance rather than held per connection.
     */
    private static final Semaphore SEMAPHORE = new Semaphore(PERMITS);

    public PermitJedis(final JedisShardInfo shardInfo, final long operationTimeoutInMillis) {
        super(shardInfo, operationTimeoutInMillis);
    }

    public PermitJedis(final String host, final int port, final int timeout, final long operationTimeoutInMillis) {
        super(host, port, timeout, operationTimeoutInMillis);
    }

    public PermitJedis(final String host, final int port, final long operationTimeoutInMillis) {
        super(host, port, operationTimeoutInMillis);
    }

    public PermitJedis(final String host, final long operationTimeoutInMillis) {
        super(host, operationTimeoutInMillis);
    }

    @Override
    public String hget(final String key, final String field) {
        // no permit left: answer "-1" instead of waiting
        if (!SEMAPHORE.tryAcquire()) {
            return "-1";
        }

        try {
            return super.hget(key, field);
        } finally {
            // Released in finally so the permit comes back even when the timed call throws.
            SEMAPHORE.release();
        }
    }
}
