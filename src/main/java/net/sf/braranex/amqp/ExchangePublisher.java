/*
 * Publishes messages to one exchange, either as raw bytes with the given charset recorded as
 * content-encoding or as an object serialized to JSON by a Jackson mapper. exchange must be set
 * before publish, and mapper before publishing an object.
 */
package net.sf.braranex.amqp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Exchange publisher helper
 */
public class ExchangePublisher extends Amqp {
    private Exchange exchange;
    private ObjectMapper mapper;
    /**
     * True by default, which resolves to delivery mode 2 (persistent); persistent(false) gives
     * mode 1.
     */
    private boolean persistent = true;

    public ExchangePublisher(Channel channel) {
        super(channel);
    }

    public ExchangePublisher exchange(Exchange exchange) {
        this.exchange = exchange;
        return this;
    }

    public ExchangePublisher mapper(ObjectMapper mapper) {
        this.mapper = mapper;
        return this;
    }

    public ExchangePublisher persistent(boolean persistent) {
        this.persistent = persistent;
        return this;
    }

    public void publish(byte[] body, Charset charset) throws IOException {
        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                .contentEncoding(charset.name())
                .deliveryMode(DeliveryMode.resolve(persistent))
                .build();

        // The routing key is always empty, so the exchange type and its bindings decide which
        // queues get the message.
        getChannel().basicPublish(exchange.getName(), "", props, body);
    }


    public void publish(Object body) throws IOException {
        AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                .contentEncoding(StandardCharsets.UTF_8.name())
                .deliveryMode(DeliveryMode.resolve(persistent))
                .build();

        // UTF-8 is declared because writeValueAsBytes produces UTF-8 JSON.
        getChannel().basicPublish(exchange.getName(), "", props, mapper.writeValueAsBytes(body));
    }

}
