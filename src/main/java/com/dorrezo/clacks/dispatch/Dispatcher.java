/*
 * Declares a closable sender for messages of one type. It also declares DispatcherException, the
 * ClacksException subtype for dispatch failures, built from a message and optionally a cause.
 */
package com.dorrezo.clacks.dispatch;

import com.dorrezo.clacks.ClacksException;

/**
 * Sends messages of one type to an endpoint.
 *
 * @param <T> type of the message sent
 */
public interface Dispatcher<T> extends AutoCloseable {
    public void send(T message);

    public static class DispatcherException extends ClacksException {
        private static final long serialVersionUID = 3318390624526104617L;

        public DispatcherException(String message) {
            super(message);
        }

        public DispatcherException(String message, Throwable t) {
            super(message, t);
        }
    }
}
