/*
 * Tests QueueConsumer and DeliveryAckNack on a live broker: JSON bodies mapped to objects, bodies
 * that fail to parse and handlers that throw, requeue after an InterruptedException, the need for
 * a mapper, raw Delivery without one, prefetch, stop and restart, and closing when the broker
 * cancels. After the consumer closes, messageCount checks that no message was left ready in the
 * queue.
 */
package net.sf.braranex.amqp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Delivery;
import com.rabbitmq.client.GetResponse;
import org.junit.jupiter.api.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

class QueueConsumerTest extends BrokerTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void consumesJsonAsObjectsAndAcks() throws Exception {
        Queue queue = Amqp.open(pool).queue(queueName()).declare();
        queue.publisher().mapper(MAPPER).publish(new Example.Word("Zoë"));
        // The queue serves as the Amqp handle here; this first message is read and acked only to
        // check its content encoding, and a second is sent for the consumer.
        GetResponse sent = get(queue, queue.getName());
        assertEquals("UTF-8", sent.getProps().getContentEncoding());
        queue.publisher().mapper(MAPPER).publish(new Example.Word("Zoë"));

        BlockingQueue<Example.Word> received = new LinkedBlockingQueue<>();
        QueueConsumer<Example.Word> consumer = queue.consumer(Example.Word.class).mapper(MAPPER)
                .handler((ackNack, word) -> {
                    ackNack.ack();
                    received.add(word);
                }).start();
        // A non-ASCII name checks the text survives the UTF-8 JSON round trip.
        assertEquals("Zoë", received.poll(5, TimeUnit.SECONDS).text);
        consumer.close();
        // Zero ready after close shows the ack reached the broker; an unacked delivery would be
        // back in the queue.
        assertEquals(0, messageCount(queue.getName()));
    }

    @Test
    void rejectsUnparseableBodiesAndHandlerFailuresButRequeuesOnInterrupt() throws Exception {
        Queue queue = Amqp.open(pool).queue(queueName()).declare();
        // Three messages: a body that is not JSON, a word whose handler throws, and one whose
        // handler is interrupted once.
        queue.publisher().publish("not json".getBytes(UTF_8), UTF_8);
        queue.publisher().mapper(MAPPER).publish(new Example.Word("fail"));
        queue.publisher().mapper(MAPPER).publish(new Example.Word("interrupt"));

        BlockingQueue<String> handled = new LinkedBlockingQueue<>();
        AtomicBoolean interrupted = new AtomicBoolean();
        QueueConsumer<Example.Word> consumer = queue.consumer(Example.Word.class).mapper(MAPPER)
                .handler((ackNack, word) -> {
                    if (word.text.equals("fail")) throw new IllegalArgumentException("fails");
                    // Only the first delivery of interrupt throws; the test expects it requeued
                    // and redelivered, and the second time it is acked.
                    if (!interrupted.getAndSet(true)) throw new InterruptedException("interrupted");
                    ackNack.ack();
                    handled.add(word.text);
                }).start();
        // Only interrupt reaches the list, since the other two never get past the handler.
        assertEquals("interrupt", handled.poll(5, TimeUnit.SECONDS));
        // Closing the channel would requeue any delivery left unacked.
        consumer.close();
        // Zero means the unparseable and failing messages were rejected rather than requeued.
        assertEquals(0, messageCount(queue.getName()));
    }

    @Test
    void startNeedsAMapperAndStartsOnlyOnce() throws Exception {
        Queue queue = Amqp.open(pool).queue(queueName()).declare();
        QueueConsumer<Example.Word> consumer = queue.consumer(Example.Word.class).handler((ackNack, word) -> { });
        // A consumer of Word cannot start without a mapper; the second start below throws because
        // it is already running.
        assertThrows(IllegalStateException.class, consumer::start);
        consumer.mapper(MAPPER).start();
        assertThrows(IllegalStateException.class, consumer::start);
    }

    @Test
    void handsRawDeliveriesWithoutAMapper() throws Exception {
        Queue queue = Amqp.open(pool).queue(queueName()).declare();
        BlockingQueue<Delivery> received = new LinkedBlockingQueue<>();
        // A consumer of Delivery gets the raw delivery and needs no mapper.
        queue.consumer(Delivery.class).handler((ackNack, delivery) -> {
            ackNack.ack();
            received.add(delivery);
        }).start();
        queue.publisher().publish("raw".getBytes(UTF_8), UTF_8);
        assertEquals("raw", new String(received.poll(5, TimeUnit.SECONDS).getBody(), UTF_8));
    }

    @Test
    void acksAndNacksADelivery() throws Exception {
        Amqp amqp = Amqp.open(pool);
        Queue queue = amqp.queue(queueName()).declare();
        for (String body : new String[] {"acked", "requeued", "dropped"}) {
            queue.publisher().publish(body.getBytes(UTF_8), UTF_8);
        }
        new DeliveryAckNack(amqp.getChannel(), next(amqp, queue, "acked")).ack();
        // nack(true) requeues, so the next get returns requeued again; nack(false) below drops the
        // message.
        new DeliveryAckNack(amqp.getChannel(), next(amqp, queue, "requeued")).nack(true);
        new DeliveryAckNack(amqp.getChannel(), next(amqp, queue, "requeued")).ack();
        new DeliveryAckNack(amqp.getChannel(), next(amqp, queue, "dropped")).nack(false);
        // Closing the channel would requeue any delivery left unacked.
        amqp.close();
        assertEquals(0, messageCount(queue.getName()));
    }

    /** Gets the next delivery without ack, checks its body and returns its tag. */
    private static long next(Amqp amqp, Queue queue, String body) throws Exception {
        // Fetched without auto ack, so the tag must be acked or nacked on this same channel.
        GetResponse response = amqp.getChannel().basicGet(queue.getName(), false);
        assertEquals(body, new String(response.getBody(), UTF_8));
        return response.getEnvelope().getDeliveryTag();
    }

    @Test
    void prefetchLimitsUnackedDeliveries() throws Exception {
        Queue queue = Amqp.open(pool).queue(queueName()).declare();
        for (int i = 0; i < 4; i++) {
            queue.publisher().publish(new byte[] {(byte) i}, UTF_8);
        }
        BlockingQueue<DeliveryAckNack> unacked = new LinkedBlockingQueue<>();
        // The handler never acks, so with prefetch 2 the broker holds back further deliveries once
        // two are unacked.
        queue.consumer(Delivery.class).prefetch(2).handler((ackNack, delivery) -> unacked.add(ackNack)).start();
        DeliveryAckNack first = unacked.poll(5, TimeUnit.SECONDS);
        assertNotNull(unacked.poll(5, TimeUnit.SECONDS));
        assertNull(unacked.poll(500, TimeUnit.MILLISECONDS));
        // Acking one of the two frees a slot: the third message arrives, but not the fourth.
        first.ack();
        assertNotNull(unacked.poll(5, TimeUnit.SECONDS));
        assertNull(unacked.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    void stopsRestartsAndCloses() throws Exception {
        Queue queue = Amqp.open(pool).queue(queueName()).declare();
        BlockingQueue<Delivery> received = new LinkedBlockingQueue<>();
        QueueConsumer<Delivery> consumer = queue.consumer(Delivery.class).handler((ackNack, delivery) -> {
            ackNack.ack();
            received.add(delivery);
        }).start();
        queue.publisher().publish(new byte[] {1}, UTF_8);
        assertNotNull(received.poll(5, TimeUnit.SECONDS));
        // After stop the next message stays in the queue and is not handed to the handler.
        consumer.stop();
        queue.publisher().publish(new byte[] {2}, UTF_8);
        assertNull(received.poll(500, TimeUnit.MILLISECONDS));
        consumer.start();
        // Restarting picks up the message published while stopped.
        assertArrayEquals(new byte[] {2}, received.poll(5, TimeUnit.SECONDS).getBody());
        consumer.close();
        assertFalse(consumer.isOpen());
    }

    @Test
    void autoCloseableClosesTheChannelWhenTheBrokerCancels() throws Exception {
        Queue queue = Amqp.open(pool).queue(queueName()).declare();
        QueueConsumer<Delivery> consumer = queue.consumer(Delivery.class)
                .handler((ackNack, delivery) -> ackNack.ack()).autoCloseable().start();
        // Deleting the queue from another channel makes the broker cancel the consumer; with
        // autoCloseable the consumer then closes its channel, polled for up to five seconds.
        Amqp.open(pool).getChannel().queueDelete(queue.getName());
        for (int i = 0; i < 50 && consumer.isOpen(); i++) {
            Thread.sleep(100);
        }
        assertFalse(consumer.isOpen());
    }
}
