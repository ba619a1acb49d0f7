package net.sf.braranex.amqp;

import java.io.IOException;

/**
 * Wrapper for any provider
 *
 * guarantees that only one instance is created
 * and that instance is reopened in case it is closed
 *
 * @param <T> any of classes based on Amqp
 */
public class SingletonProvider<T extends Amqp> implements Provider<T>, AutoCloseable {
    private Provider<T> provider;
    /**
     * Volatile so the unlocked read in get() sees a fully built instance.
     */
    private volatile T singleton;
    private final Object SYNC = new Object();

    public SingletonProvider(Provider<T> provider) {
        this.provider = provider;
    }

    public static <T extends Amqp> SingletonProvider<T> of(Provider<T> provider) {
        return new SingletonProvider<>(provider);
    }

    @Override
    public T get() throws IOException {
        // The fast path takes no lock while the instance is open. A closed instance is replaced,
        // not reopened.
        T instance = singleton;
        if (instance == null || !instance.isOpen()) {
            synchronized (SYNC) {
                // Check again after acquiring the lock so that
                // only one instance is created
                if (singleton == null || !singleton.isOpen()) {
                    singleton = provider.get();
                }
                instance = singleton;
            }
        }
        return instance;
    }

    @Override
    public void close() throws Exception {
        synchronized (SYNC) {
            if (singleton != null && singleton.isOpen()) {
                try {
                    // The reference is cleared even if close throws, so the next get() creates a
                    // fresh instance.
                    singleton.close();
                } finally {
                    singleton = null;
                }
            }
        }
    }
}
