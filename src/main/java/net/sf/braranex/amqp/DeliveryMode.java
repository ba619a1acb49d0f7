package net.sf.braranex.amqp;

/**
 * Delivery mode helper
 */
class DeliveryMode {
    /**
     * Resolve delivery mode
     * @param isPersistent should delivery be persisted on disk or not
     * @return delivery mode value
     */
    public static int resolve(boolean isPersistent) {
        // AMQP delivery mode values: 2 is persistent, 1 is non-persistent.
        return isPersistent ? 2 : 1;
    }
}
