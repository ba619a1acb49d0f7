/*
 * Consumes one queue and turns each delivery into a T for a DeliveryHandler, along with a
 * DeliveryAckNack for the same delivery tag. When T is Delivery, the raw delivery is passed
 * through. Otherwise a Jackson mapper parses the body, and a body that cannot be parsed is
 * rejected without requeue. Set queue, handler and, for mapped types, mapper before start. start
 * registers the consumer once, stop cancels it, and close stops and then closes the channel.
 */
package net.sf.braranex.amqp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.CancelCallback;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Delivery;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueConsumer<T> extends Amqp {
    private static final Logger LOG = LoggerFactory.getLogger(QueueConsumer.class);
    private Queue queue;
    /**
     * Null leaves the channel's existing prefetch unchanged.
     */
    private Integer prefetch;
    private DeliveryHandler<T> handler;
    private CancelCallback cancelCallback;
    /**
     * Server-assigned tag while consuming and null when stopped; start uses it to refuse a second
     * registration.
     */
    private String consumerTag;
    private ObjectMapper mapper;
    private final boolean useMapper;
    private final Class<T> klass;

    public QueueConsumer(Channel channel, Class<T> klass) {
        super(channel);
        this.klass = klass;
        // Only the Delivery type skips JSON conversion, so start demands a mapper for any other
        // class.
        useMapper = !Delivery.class.equals(klass);
    }

    public QueueConsumer<T> queue(Queue queue) {
        this.queue = queue;
        return this;
    }

    public QueueConsumer<T> prefetch(Integer prefetch) {
        this.prefetch = prefetch;
        return this;
    }

    /**
     * Set delivery content handler
     *
     * @param handler
     * @return
     */
    public QueueConsumer<T> handler(DeliveryHandler<T> handler) {
        this.handler = handler;
        return this;
    }

    /**
     * Set object mapper for converting json delivery content to object
     *
     * @param mapper
     * @return
     */
    public QueueConsumer<T> mapper(ObjectMapper mapper) {
        this.mapper = mapper;
        return this;
    }

    /**
     * Set the cancel callback for non-blocking consumption.
     * @param cancelCallback
     * @return
     */
    public QueueConsumer<T> cancelCallback(CancelCallback cancelCallback) {
        this.cancelCallback = cancelCallback;
        return this;
    }

    /**
     * Closes the corresponding channel when this consumer is cancelled
     * @return reference to this consumer
     */
    public QueueConsumer<T> autoCloseable() {
        return cancelCallback(new ChannelAutocloseCallback(getChannel()));
    }

    public QueueConsumer<T> start() throws IOException {
        // The mapper check comes first, so a consumer without a needed mapper fails before the
        // already-started check or any channel call.
        if (useMapper && mapper == null) throw new IllegalStateException("Type conversion requires object mapper");
        Channel channel = getChannel();
        if (consumerTag != null) throw new IllegalStateException("Already started");
        if (prefetch != null) {
            // Passing true for global applies the limit to the whole channel rather than to this
            // consumer alone.
            channel.basicQos(prefetch, true);
        }
        // Each delivery is routed to handleDelivery, and the returned tag is kept for stop.
        this.consumerTag = channel.basicConsume(queue.getName(), this::handleDelivery, cancelCallback);
        return this;
    }

    public QueueConsumer<T> stop() throws IOException {
        if (consumerTag != null) {
            try {
                getChannel().basicCancel(consumerTag);
            } finally {
                // Cleared even if basicCancel throws, so start can be called again afterwards.
                consumerTag = null;
            }
        }
        return this;
    }

    @Override
    public void close() throws Exception {
        try {
            stop();
        } finally {
            // The channel is closed even when cancelling the consumer fails.
            super.close();
        }
    }

    public void handleDelivery(String consumerTag, Delivery delivery) {
        // Nothing here acks a successful delivery; the handler must call ack or nack itself.
        DeliveryAckNack ackNack = new DeliveryAckNack(getChannel(), delivery.getEnvelope().getDeliveryTag());
        if (useMapper) {
            T mapped = map(delivery, klass);
            // If object is successfully mapped - invoke handler
            if (mapped != null) {
                handleDeliveryContent(ackNack, mapped);
            } else {
                // Delivery doesn't have content type or otherwise notation of valid content.
                ackNack.nackQuietly(false);
            }
        } else {
            // Here type T is delivery itself. We use poor man's type conversion here.
            handleDeliveryContent(ackNack, (T) delivery);
        }
    }

    private static class ChannelAutocloseCallback implements CancelCallback {
        private final Channel channel;

        public ChannelAutocloseCallback(Channel channel) {
            this.channel = channel;
        }

        @Override
        public void handle(String consumerTag) throws IOException {
            try {
                channel.close();
            } catch (TimeoutException e) {
                // CancelCallback.handle may only throw IOException, so the close timeout is
                // wrapped in one.
                throw new IOException(e);
            }
        }
    }

    private void handleDeliveryContent(DeliveryAckNack ackNack, T content) {
        try {
            handler.handle(ackNack, content);
        } catch (InterruptedException e) {
            // An interrupted handler requeues the message so it can be delivered again; any other
            // exception rejects it without requeue.
            ackNack.nackQuietly(true);
            LOG.warn(e.getMessage(), e);
        } catch (Exception e) {
            // Handler produces fatal application error. Reject.
            ackNack.nackQuietly(false);
            LOG.error(e.getMessage(), e);
        }
    }

    private T map(Delivery delivery, Class<T> klass) {
        T mapped = null;
        try {
            String encoding = delivery.getProperties().getContentEncoding();
            if (encoding != null) {
                // A declared content-encoding decodes the body to text first; an unknown encoding
                // name throws, which yields null.
                String msg = new String(delivery.getBody(), encoding);
                mapped = mapper.readValue(msg, klass);
            } else {
                // Without an encoding, Jackson reads the raw bytes itself.
                mapped = mapper.readValue(delivery.getBody(), klass);
            }
        } catch (Exception e) {
            // Any read failure is logged and null is returned, which handleDelivery turns into a
            // nack without requeue.
            LOG.error(e.getMessage(), e);
        }
        return mapped;
    }

}
