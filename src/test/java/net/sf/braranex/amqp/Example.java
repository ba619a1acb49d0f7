/*
 * Demonstrates the library end to end: declares a fanout exchange, binds a server-named queue,
 * starts a consumer that maps JSON into Word, publishes one Word per argument and waits up to ten
 * seconds for all to arrive. It then deletes the exchange and closes the handle and the pool's
 * connection before reporting any missing word.
 */
package net.sf.braranex.amqp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.ConnectionFactory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Publishes one JSON object per argument through a fanout exchange and prints each one as its
 * consumer gets it. Needs the broker on localhost:5672 (guest/guest).
 */
public class Example {
    /** The object sent as JSON. */
    public static class Word {
        public String text;

        /**
         * Jackson needs a no-argument constructor to build Word when reading JSON.
         */
        public Word() {
        }

        public Word(String text) {
            this.text = text;
        }
    }

    public static void main(String[] args) throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("localhost");
        ConnectionProvider pool = new ConnectionProvider(factory, 1);
        SingletonProvider<Amqp> amqp = SingletonProvider.of(() -> Amqp.open(pool));
        ObjectMapper mapper = new ObjectMapper();
        // One count per argument; with no arguments await returns at once.
        CountDownLatch arrived = new CountDownLatch(args.length);

        Exchange exchange = amqp.get().exchange("example.words").type(BuiltinExchangeType.FANOUT).declare();
        Queue queue = amqp.get().queue().declare().bind(exchange.getName());
        queue.consumer(Word.class).mapper(mapper).handler((ackNack, word) -> {
            System.out.println("received: " + word.text);
            ackNack.ack();
            arrived.countDown();
        }).start();

        ExchangePublisher publisher = exchange.publisher().mapper(mapper);
        for (String arg : args) {
            publisher.publish(new Word(arg));
        }
        boolean all = arrived.await(10, TimeUnit.SECONDS);

        amqp.get().getChannel().exchangeDelete(exchange.getName());
        amqp.close();
        // With one slot, get hands back the connection the pool has been using, so this closes it.
        pool.get().close();
        // Thrown only after cleanup, so the exchange and connection are released either way.
        if (!all) throw new IllegalStateException("not every word arrived");
    }
}
