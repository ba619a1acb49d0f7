/*
 * Acknowledges or rejects one delivery on the channel it arrived on, identified by its delivery
 * tag; the quiet variants log an IOException as a warning instead of throwing it.
 */
package net.sf.braranex.amqp;

import com.rabbitmq.client.Channel;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ack/Nack delivery retrys
 */
public class DeliveryAckNack {
    private static final Logger LOG = LoggerFactory.getLogger(DeliveryAckNack.class);
    private final Channel channel;
    private final long deliveryTag;

    public DeliveryAckNack(Channel channel, long deliveryTag) {
        this.channel = channel;
        this.deliveryTag = deliveryTag;
    }

    /**
     * Ack delivery
     * @throws IOException
     */
    public void ack() throws IOException {
        // multiple is false, so only this delivery tag is acknowledged, not earlier unacknowledged
        // ones.
        channel.basicAck(deliveryTag, false);
    }

    /**
     * Nack delivery
     * @param retry
     * @throws IOException
     */
    public void nack(boolean retry) throws IOException {
        // retry is passed as requeue: true puts the message back on the queue, false does not.
        channel.basicNack(deliveryTag, false, retry);
    }

    public void ackQuietly() {
        try {
            ack();
        } catch (IOException e) {
            LOG.warn(e.getMessage(), e);
        }
    }

    public void nackQuietly(boolean retry) {
        try {
            nack(retry);
        } catch (IOException e) {
            LOG.warn(e.getMessage(), e);
        }
    }
}
