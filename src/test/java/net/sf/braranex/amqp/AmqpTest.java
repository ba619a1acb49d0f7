/*
 * Checks against a live broker that Amqp handles, their queues and exchanges share one channel,
 * that SingletonProvider reuses an open instance and replaces a closed one, that the queue and
 * exchange builders declare with the flags they are given, and that publishers set content
 * encoding and delivery mode. Each test opens its handle on the pool BrokerTest sets up and uses
 * names BrokerTest deletes afterwards. Messages are read back with get, which polls and acks.
 */
package net.sf.braranex.amqp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.GetResponse;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

class AmqpTest extends BrokerTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void singletonKeepsOneOpenInstanceAndReplacesAClosedOne() throws Exception {
        // The supplier opens a new Amqp on the pool each time the provider needs one.
        SingletonProvider<Amqp> provider = SingletonProvider.of(() -> Amqp.open(pool));
        Amqp first = provider.get();
        assertSame(first, provider.get());
        // The instance is closed behind the provider's back, so the next get must notice and open
        // a fresh one instead of returning the dead one.
        first.close();
        Amqp second = provider.get();
        assertNotSame(first, second);
        // Closing the provider closes the instance it holds, yet the provider still hands out a
        // new open one afterwards.
        provider.close();
        assertFalse(second.isOpen());
        Amqp third = provider.get();
        assertNotSame(second, third);
        assertTrue(third.isOpen());
        provider.close();
    }

    @Test
    void openMakesANewChannelSharedByWhatItMakes() throws Exception {
        Amqp first = Amqp.open(pool);
        Amqp second = Amqp.open(pool);
        // Each open call gets its own channel.
        assertNotSame(first.getChannel(), second.getChannel());
        Queue queue = first.queue();
        assertSame(first.getChannel(), queue.getChannel());
        assertSame(first.getChannel(), first.exchange(exchangeName()).getChannel());
        // Closing the queue closes the channel it shares with its Amqp, so first reports closed
        // while second, on its own channel, stays open.
        queue.close();
        assertFalse(first.isOpen());
        assertTrue(second.isOpen());
        second.close();
    }

    @Test
    void declaresANamedQueueWithItsFlagsOrAServerNamedOne() throws Exception {
        try (Amqp amqp = Amqp.open(pool)) {
            String name = queueName();
            amqp.queue(name).durable(true).exclusive(true).autoDelete(true).declare();
            // The broker accepts a declare again only with the same flags.
            amqp.getChannel().queueDeclare(name, true, true, true, null);
            try (Connection other = factory().newConnection()) {
                // An exclusive queue belongs to the connection that declared it, so a passive
                // declare from another connection fails with IOException.
                assertThrows(IOException.class, () -> other.createChannel().queueDeclarePassive(name));
            }
            Queue serverNamed = amqp.queue().declare();
            // A queue with no name is named by the broker, which RabbitMQ does with the amq.gen-
            // prefix.
            assertTrue(serverNamed.getName().startsWith("amq.gen-"));
            amqp.getChannel().queueDeclarePassive(serverNamed.getName());
        }
    }

    @Test
    void declaresAnExchangeWithItsTypeAndDurability() throws Exception {
        try (Amqp amqp = Amqp.open(pool)) {
            String name = exchangeName();
            amqp.exchange(name).type(BuiltinExchangeType.DIRECT).durable(true).declare();
            // The broker rejects a redeclare with different settings, so this passing shows the
            // builder used DIRECT and durable.
            amqp.getChannel().exchangeDeclare(name, BuiltinExchangeType.DIRECT, true);
        }
    }

    @Test
    void queuePublisherSendsBytesWithTheirCharsetAndObjectsAsJson() throws Exception {
        try (Amqp amqp = Amqp.open(pool)) {
            Queue queue = amqp.queue(queueName()).declare();
            // In ISO-8859-1 the é is one byte, so the body is 4 bytes where UTF-8 would give 5.
            byte[] latin = "café".getBytes(ISO_8859_1);
            queue.publisher().publish(latin, ISO_8859_1);
            queue.publisher().mapper(MAPPER).persistent(false).publish(new Example.Word("hey"));
            // The byte publish did not call persistent(false), so delivery mode 2 (persistent) is
            // expected, with the charset name as content encoding.
            assertMessage(get(amqp, queue.getName()), latin, "ISO-8859-1", 2);
            // JSON is written as UTF-8, and persistent(false) gives delivery mode 1.
            assertMessage(get(amqp, queue.getName()), "{\"text\":\"hey\"}".getBytes(UTF_8), "UTF-8", 1);
        }
    }

    @Test
    void fanoutExchangePublisherCopiesToEveryBoundQueue() throws Exception {
        try (Amqp amqp = Amqp.open(pool)) {
            Exchange exchange = amqp.exchange(exchangeName()).type(BuiltinExchangeType.FANOUT).declare();
            // Bound without a routing key, which a fanout exchange ignores anyway.
            Queue first = amqp.queue().declare().bind(exchange.getName());
            Queue second = amqp.queue().declare().bind(exchange.getName());
            exchange.publisher().publish("hi".getBytes(UTF_8), UTF_8);
            exchange.publisher().mapper(MAPPER).persistent(false).publish(new Example.Word("hey"));
            // Each bound queue must hold both messages, in publish order.
            for (Queue queue : Arrays.asList(first, second)) {
                assertMessage(get(amqp, queue.getName()), "hi".getBytes(UTF_8), "UTF-8", 2);
                assertMessage(get(amqp, queue.getName()), "{\"text\":\"hey\"}".getBytes(UTF_8), "UTF-8", 1);
            }
        }
    }

    @Test
    void headersBindingsLetThroughOnlyTheBoundValues() throws Exception {
        try (Amqp amqp = Amqp.open(pool)) {
            String exchange = amqp.exchange(exchangeName()).type(BuiltinExchangeType.HEADERS).declare().getName();
            // Bound with a list, the queue takes messages whose kind header is a or b; the
            // single-value bind below takes only c.
            Queue listed = amqp.queue().declare().bind(exchange, "kind", Arrays.asList("a", "b"));
            Queue single = amqp.queue().declare().bind(exchange, "kind", "c");
            Channel channel = amqp.getChannel();
            for (String kind : Arrays.asList("a", "b", "c", "d")) {
                AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                        .headers(Collections.singletonMap("kind", kind)).build();
                // Sent straight on the channel with an empty routing key, since a headers exchange
                // routes by headers alone; kind d matches no binding and is dropped.
                channel.basicPublish(exchange, "", props, kind.getBytes(UTF_8));
            }
            assertEquals("a", new String(get(amqp, listed.getName()).getBody(), UTF_8));
            assertEquals("b", new String(get(amqp, listed.getName()).getBody(), UTF_8));
            assertEquals("c", new String(get(amqp, single.getName()).getBody(), UTF_8));
            // basicGet returns null on an empty queue, showing no extra copies arrived.
            assertNull(channel.basicGet(listed.getName(), true));
            assertNull(channel.basicGet(single.getName(), true));
        }
    }

    /**
     * Delivery mode is 1 for non-persistent and 2 for persistent messages.
     */
    private static void assertMessage(GetResponse message, byte[] body, String encoding, int mode) {
        assertArrayEquals(body, message.getBody());
        assertEquals(encoding, message.getProps().getContentEncoding());
        assertEquals(mode, message.getProps().getDeliveryMode());
    }
}
