/*
 * Builds an exchange declaration on the channel: name, type and durable are set by chaining,
 * declare sends them, and publisher hands this exchange to an ExchangePublisher that routes to it
 * by name.
 */
package net.sf.braranex.amqp;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;

import java.io.IOException;

public class Exchange extends Amqp {
    private String name;
    private BuiltinExchangeType type;
    /**
     * Defaults to false, so the exchange is not durable unless durable(true) is called.
     */
    private boolean durable;

    public Exchange(Channel channel) {
        super(channel);
    }

    public Exchange name(String name) {
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public Exchange durable(boolean durable) {
        this.durable = durable;
        return this;
    }

    public Exchange type(BuiltinExchangeType type) {
        this.type = type;
        return this;
    }

    /**
     * Declare this exchange. Throws IOException on
     * any error
     * @return
     * @throws IOException
     */
    public Exchange declare() throws IOException {
        Channel channel = getChannel();
        try {
            channel.exchangeDeclare(name, type, durable);
        } catch (IOException e) {
            // When the full declare fails, a passive declare checks only that an exchange with
            // this name exists, and its IOException reaches the caller.
            channel.exchangeDeclarePassive(name);
        }
        return this;
    }

    /**
     *  Create preconfigured publisher object ready for
     *  publisher.publish method call
     */
    public ExchangePublisher publisher() {
        return new ExchangePublisher(getChannel()).exchange(this);
    }

}
