/*
 * Tests ConnectionProvider alone, without BrokerTest: two slots handed out in turn, a closed slot
 * reopened, size zero, and an interrupt while it retries a port where nothing listens.
 */
package net.sf.braranex.amqp;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

class ConnectionProviderTest {

    @Test
    void handsOutSlotsRoundRobinAndReopensAClosedOne() throws Exception {
        ConnectionProvider pool = new ConnectionProvider(BrokerTest.factory(), 2);
        Connection first = pool.get();
        Connection second = pool.get();
        try {
            assertNotSame(first, second);
            // With two slots the third get comes back round to the first.
            assertSame(first, pool.get());
            // The pool's listener was added first, so it has run once this one has.
            CountDownLatch shutdown = new CountDownLatch(1);
            first.addShutdownListener(cause -> shutdown.countDown());
            first.close();
            // Waiting for shutdown lets the pool's own listener see the close before the next
            // gets.
            assertTrue(shutdown.await(5, TimeUnit.SECONDS));
            assertSame(second, pool.get());
            // The next turn lands on the closed first slot, which gets a new open connection.
            Connection reopened = pool.get();
            assertNotSame(first, reopened);
            assertTrue(reopened.isOpen());
            reopened.close();
        } finally {
            second.close();
        }
    }

    @Test
    void sizeZeroGivesNull() throws Exception {
        // A pool of size zero returns null rather than throwing.
        assertNull(new ConnectionProvider(BrokerTest.factory(), 0).get());
    }

    @Test
    void interruptWhileRetryingGivesNullAndKeepsTheFlag() throws Exception {
        ConnectionFactory factory = BrokerTest.factory();
        // Binding port 0 picks a free port; closing the socket leaves nothing listening, so every
        // connect fails.
        try (ServerSocket free = new ServerSocket(0)) {
            factory.setPort(free.getLocalPort());
        }
        ConnectionProvider pool = new ConnectionProvider(factory, 1);
        AtomicReference<Connection> got = new AtomicReference<>();
        AtomicBoolean interrupted = new AtomicBoolean();
        Thread caller = new Thread(() -> {
            try {
                got.set(pool.get());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Read after get returns, to check get left the interrupt flag set.
            interrupted.set(Thread.currentThread().isInterrupted());
        });
        caller.start();
        Thread.sleep(1000);
        // After a second get still blocks, retrying the unreachable port.
        assertTrue(caller.isAlive(), "still retrying while the broker can't be reached");
        caller.interrupt();
        caller.join(5000);
        assertFalse(caller.isAlive());
        assertNull(got.get());
        assertTrue(interrupted.get());
    }
}
