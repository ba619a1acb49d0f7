package net.sf.braranex.amqp;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Holds the queue name and declare flags. The name must be set, or declare() called, before bind,
 * consumer or publisher use it.
 */
public class Queue extends Amqp {
    private String name;
    private boolean durable;
    private boolean exclusive;
    private boolean autoDelete;

    public Queue(Channel channel) {
        super(channel);
    }

    public String getName() {
        return name;
    }

    public Queue name(String name) {
        this.name = name;
        return this;
    }

    public Queue durable(boolean durable) {
        this.durable = durable;
        return this;
    }

    public Queue exclusive(boolean exclusive) {
        this.exclusive = exclusive;
        return this;
    }

    public Queue autoDelete(boolean autoDelete) {
        this.autoDelete = autoDelete;
        return this;
    }

    /**
     * Declare this queue. if name for this queue was
     * not given during its construction, anonymous queue is created
     * with server generated name.
     * @return reference to this queue
     * @throws IOException
     */
    public Queue declare() throws IOException {
        Channel channel = getChannel();
        // If name was not given we create anonymous queue
        if (name != null) {
            try {
                channel.queueDeclare(name, durable, exclusive, autoDelete, null);
            } catch (IOException e) {
                // Fallback that only checks the named queue exists, and its exception propagates.
                channel.queueDeclarePassive(name);
            }
        } else {
            AMQP.Queue.DeclareOk result = channel.queueDeclare();
            // Keeps the server-generated name so later bind and consume calls can refer to the
            // queue.
            name = result.getQueue();
        }
        return this;
    }

    /**
     * Bind queue to named exchange using bindHeader and set of bindValues for this header
     * throws IOException on any error
     * @param exchange
     * @param bindHeader
     * @param bindValues
     * @return
     * @throws IOException
     */
    public Queue bind(String exchange, String bindHeader, List<String> bindValues) throws IOException {
        Channel channel = getChannel();
        if (bindValues != null) {
            for(String bindValue : bindValues) {
                bind(channel, exchange, bindHeader, bindValue);
            }
        }
        return this;
    }

    /**
     * Bind queue to named exchange using bindHeader with bindValue
     * throws IOException on any error
     * @param exchange
     * @param bindHeader
     * @param bindValue
     * @throws IOException
     */
    public Queue bind(String exchange, String bindHeader, String bindValue) throws IOException {
        bind(getChannel(), exchange, bindHeader, bindValue);
        return this;
    }

    /**
     * Bind queue to named exchange w/o required header
     * @param exchange
     * @return
     * @throws IOException
     */
    public Queue bind(String exchange) throws IOException {
        // The empty routing key with no arguments suits fanout exchanges.
        getChannel().queueBind(name, exchange, "");
        return this;
    }

    /**
     *  Create preconfigured consumer object ready for
     *  consumer.start method call
     */
    public <T> QueueConsumer<T> consumer(Class<T> klass) {
        return new QueueConsumer<>(getChannel(), klass).queue(this);
    }

    /**
     *  Create preconfigured publisher object ready for
     *  publisher.publish method call
     */
    public QueuePublisher publisher() {
        return new QueuePublisher(getChannel()).queue(this);
    }

    /**
     * The routing key stays empty and the match is carried in a one-entry arguments map, as a
     * headers exchange expects.
     */
    private void bind(Channel channel, String exchange, String bindHeader, String bindValue) throws IOException {
        channel.queueBind(name, exchange, "", Collections.singletonMap(bindHeader, bindValue));
    }
}
