/*
 * Lets a gate be told about read and write moments on a connection and about cancellation, each
 * call returning a collection of objects. DEAF answers every call with the shared empty list.
 */
package com.dorrezo.clacks.dispatch;

import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;

import org.glassfish.grizzly.Connection;

/**
 * Informer for various events in the connection.
 *
 */
public interface ConnectionGateInformer {
    enum Moment {
        WRITING,
        WRITTEN,
        READING,
        READ,
    }

    /**
     * Fixed-size empty list shared as the nothing-to-report result by DEAF and by gates that
     * report nothing.
     */
    Collection<Object> vaccum = Arrays.asList(new Object[] {});

    // Do absolutely nothing!!
    ConnectionGateInformer DEAF = new ConnectionGateInformer() {

        @Override
        public Collection<Object> inform(Moment m, Connection<SocketAddress> conn, Object msg) {
            return vaccum;
        }

        @Override
        public Collection<Object> cancel() {
            return vaccum;
        }
    };

    Collection<Object> inform(Moment m, Connection<SocketAddress> conn, Object msg);

    Collection<Object> cancel();
}
