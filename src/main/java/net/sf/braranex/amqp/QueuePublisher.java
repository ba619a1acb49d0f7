/*
 * Publishes messages straight to one queue, either as raw bytes with their charset recorded as
 * content-encoding or as an object serialized to JSON; queue must be set before publish.
 */
package net.sf.braranex.amqp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Queue publisher helper
 */
public class QueuePublisher extends Amqp {
    private Queue queue;
    private ObjectMapper mapper;
    /**
     * True by default, which resolves to delivery mode 2 (persistent); false gives mode 1.
     */
    private boolean persistent = true;

    public QueuePublisher(Channel channel) {
        super(channel);
    }

    public QueuePublisher queue(Queue queue) {
        this.queue = queue;
        return this;
    }

    public QueuePublisher mapper(ObjectMapper mapper) {
        this.mapper = mapper;
        return this;
    }

    public QueuePublisher persistent(boolean persistent) {
        this.persistent = persistent;
        return this;
    }

    public void publish(byte[] body, Charset charset) throws IOException {
        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                .contentEncoding(charset.name())
                .deliveryMode(DeliveryMode.resolve(persistent))
                .build();

        // The empty exchange name selects the default exchange, which routes by the queue name
        // given as routing key, so the message lands in that queue only.
        getChannel().basicPublish("", queue.getName(), props, body);
    }


    /**
     * Needs a mapper set first. The content-encoding sent is UTF-8, the charset Jackson writes.
     */
    public void publish(Object body) throws IOException {
        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                .contentEncoding(StandardCharsets.UTF_8.name())
                .deliveryMode(DeliveryMode.resolve(persistent))
                .build();

        // Serialization errors from writeValueAsBytes are thrown before basicPublish runs, so
        // nothing is sent.
        getChannel().basicPublish("", queue.getName(), props, mapper.writeValueAsBytes(body));
    }

}
