package net.sf.braranex.amqp;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Base of the tests: a pool on the broker at localhost:5672 (guest/guest), unique names, and the
 * removal of every queue and exchange a test names.
 */
abstract class BrokerTest {
    private final List<String> queues = new ArrayList<>();
    private final List<String> exchanges = new ArrayList<>();
    protected ConnectionProvider pool;

    static ConnectionFactory factory() {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("localhost");
        factory.setUsername("guest");
        factory.setPassword("guest");
        return factory;
    }

    @BeforeEach
    void openPool() {
        pool = new ConnectionProvider(factory(), 1);
    }

    @AfterEach
    void removeDeclared() throws Exception {
        Connection connection = pool.get();
        try (Channel channel = connection.createChannel()) {
            for (String queue : queues) channel.queueDelete(queue);
            for (String exchange : exchanges) channel.exchangeDelete(exchange);
        } finally {
            connection.close();
        }
    }

    /** Waits up to five seconds for the next message of the queue, and acks it. */
    static GetResponse get(Amqp amqp, String queue) throws Exception {
        for (int i = 0; i < 50; i++) {
            GetResponse response = amqp.getChannel().basicGet(queue, true);
            if (response != null) return response;
            Thread.sleep(100);
        }
        throw new AssertionError("no message in " + queue);
    }

    /** The number of messages ready in the queue. */
    protected int messageCount(String queue) throws Exception {
        try (Amqp amqp = Amqp.open(pool)) {
            return amqp.getChannel().queueDeclarePassive(queue).getMessageCount();
        }
    }

    /** A new unique queue name, deleted after the test. */
    protected String queueName() {
        String name = "test.queue." + UUID.randomUUID();
        queues.add(name);
        return name;
    }

    /** A new unique exchange name, deleted after the test. */
    protected String exchangeName() {
        String name = "test.exchange." + UUID.randomUUID();
        exchanges.add(name);
        return name;
    }
}
