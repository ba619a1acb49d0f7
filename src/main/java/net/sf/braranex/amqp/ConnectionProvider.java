/*
 * Hands out RabbitMQ connections from a fixed set of lazily opened entries in round-robin order.
 * Each entry opens its connection on first request and registers itself as its shutdown listener.
 * When that connection shuts down, the entry drops it, so the next request reconnects. A failed
 * open is retried every ten seconds until it succeeds or the thread is interrupted.
 */
package net.sf.braranex.amqp;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Poor man's connection pool.
 * No special pool locking or optimizations are made.
 * Intended use is to utilize single connection within multiple threads,
 * but channels one acquired should be used exclusively to avoid
 * possibility of concurrent access to a channel
 */
public class ConnectionProvider implements Provider<Connection> {
    private static final Logger LOG = LoggerFactory.getLogger(ConnectionProvider.class);
    /**
     * Rotation order of the entries; the head is the one handed out next.
     */
    private final Deque<ConnectionEntry> conns;
    private final Object SYNC = new Object();

    private static class ConnectionEntry implements ShutdownListener {
        /**
         * Milliseconds to wait between attempts in retryConnection, as passed to Thread.sleep.
         */
        private static final long RETRY_TIMEOUT = 10 * 1000l;
        private final ConnectionFactory factory;
        private Connection conn;

        public ConnectionEntry(ConnectionFactory factory) {
            this.factory = factory;
        }

        /**
         * Returns the cached connection or opens one. If the retry loop is interrupted, it returns
         * null with the thread's interrupt flag set again.
         */
        public synchronized Connection get() {
            if (conn == null) {
                try {
                    conn = newConnection();
                } catch (IOException | TimeoutException e) {
                    LOG.warn(e.getMessage(), e);
                    try {
                        conn = retryConnection();
                    } catch (InterruptedException ex) {
                        LOG.info(ex.getMessage(), ex);
                        Thread.currentThread().interrupt();
                    }
                }
            }
            return conn;
        }

        @Override
        public synchronized void shutdownCompleted(ShutdownSignalException cause) {
            // TODO: Check if shutdown was initiated by
            // TODO: connection object? If not, it's connection error
            try {
                conn.removeShutdownListener(this);
            } finally {
                // Clearing in finally makes the next get open a fresh connection even if removing
                // the listener throws.
                conn = null;
            }
        }

        private Connection retryConnection() throws InterruptedException {
            Connection conn = null;
            while(conn == null) {
                try {
                    conn = newConnection();
                } catch (IOException | TimeoutException e) {
                    LOG.info(e.getMessage(), e);
                    Thread.sleep(RETRY_TIMEOUT);
                }
            }
            return conn;
        }

        private Connection newConnection() throws IOException, TimeoutException {
            final Connection conn = factory.newConnection();
            // Registering here is what lets shutdownCompleted reset this entry once the connection
            // closes.
            conn.addShutdownListener(this);
            return conn;
        }

    }

    /**
     *
     * @param factory rabbitmq/amqp connection factory
     * @param size size of this "pool"
     */
    public ConnectionProvider(ConnectionFactory factory, int size) {
        this.conns = new LinkedList<>();
        // With size zero nothing is added, so get always returns null.
        for(int i = 0; i < size; i++) {
            conns.add(new ConnectionEntry(factory));
        }
    }

    @Override
    public Connection get() throws IOException {
        // SYNC stays held while the entry connects, so during a retry loop other callers of get
        // wait too.
        synchronized (SYNC) {
            ConnectionEntry conn = nextConnection();
            return conn != null ? conn.get() : null;
        }
    }

    private ConnectionEntry nextConnection() {
        // Moves the head to the tail: with entries A and B, calls return A, then B, then A again.
        ConnectionEntry conn = conns.poll();
        if (conn != null) {
            conns.add(conn);
        }
        return conn;
    }

}
