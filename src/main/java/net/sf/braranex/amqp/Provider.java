/*
 * Supplies an instance on demand; get may fail with IOException.
 */
package net.sf.braranex.amqp;

import java.io.IOException;

@FunctionalInterface
public interface Provider<T> {
    T get() throws IOException;
}
