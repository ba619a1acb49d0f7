package net.sf.braranex.amqp;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;

import java.io.IOException;

/**
 * Base class for amqp channel operations
 * like queues and exchanges
 */
public class Amqp implements AutoCloseable {
    /**
     * Shared with every Queue, Exchange, publisher and consumer created from this object, so
     * closing any one of them closes it for all.
     */
    private Channel channel;

    public Amqp(Channel channel) {
        this.channel = channel;
    }

    /**
     * Each call opens a new channel on whatever connection the supplier returns.
     */
    public static Amqp open (Provider<Connection> connectionSupplier) throws IOException {
        return new Amqp(connectionSupplier.get().createChannel());
    }

    /**
     *  Create preconfigured queue object ready for
     *  queue.declare or queue.bind method call
     */
    public Queue queue(String queue) {
        return new Queue(channel).name(queue);
    }

    /**
     *  Create preconfigured queue object ready for
     *  queue.declare or queue.bind method call
     */
    public Queue queue() {
        return new Queue(channel);
    }

    /**
     *  Create preconfigured exchange object ready for
     *  exchange.declare or queue.bind method call
     */
    public Exchange exchange(String exchange) {
        return new Exchange(channel).name(exchange);
    }

    public Channel getChannel() {
        return channel;
    }

    /**
     * A missing channel counts as closed.
     */
    public boolean isOpen() {
        return channel != null && channel.isOpen();
    }

    @Override
    public void close() throws Exception {
        if (channel != null && channel.isOpen()) {
            channel.close();
        }
    }
}
