package net.sf.braranex.amqp;

/**
 * Handler for delivery with type T
 *
 * @param <T> object type converted out of delivery
 */
@FunctionalInterface
public interface DeliveryHandler<T> {
    /**
     * Thrown InterruptedException leads to a requeue, and any other exception to a reject without
     * requeue.
     */
    void handle(DeliveryAckNack ackNack, T content) throws Exception;
}
