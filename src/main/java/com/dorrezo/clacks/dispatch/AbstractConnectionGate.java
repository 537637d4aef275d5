package com.dorrezo.clacks.dispatch;

import java.net.SocketAddress;
import java.util.Collection;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.SocketConnectorHandler;

/**
 * Implements certain common services for a gate. Concrete gates should extend this class
 */
public abstract class AbstractConnectionGate implements ConnectionGate {

    protected final SocketAddress addr;
    /**
     * Connect timeout in milliseconds. Zero or negative means wait with no limit.
     */
    protected final int connectTimeout;
    protected final SocketConnectorHandler handler;

    /**
     * Default ctor : sets connection timeout as 'ConnectionGate.DEFAULT_CONNECT_TIMEOUT'
     *
     * @param addr
     * @param handler
     */
    public AbstractConnectionGate(SocketAddress addr, SocketConnectorHandler handler) {
        this(addr, handler, DEFAULT_CONNECT_TIMEOUT);
    }

    /**
     * @param addr
     * @param handler
     * @param connectTimeout
     */
    public AbstractConnectionGate(SocketAddress addr, SocketConnectorHandler handler, int connectTimeout) {
        this.addr = addr;
        this.connectTimeout = connectTimeout;
        this.handler = handler;
    }

    /*
     * Implementations should evaluate a flow specific connection request
     */
    protected abstract Connection<?> getConnection();

    /**
     * Kept separate from connectNow() so subclasses can change how a connection is started without
     * touching the timeout handling.
     */
    protected Future<Connection> connect() {
        return handler.connect(addr);
    }

    /*
     * Process a connect attempt
     */
    protected Connection<SocketAddress> connectNow() {
        try {
            Future<Connection> future = connect();

            // For example, 30000 waits up to 30 s before a TimeoutException. A value of 0 or -1
            // blocks until the connect attempt finishes.
            return connectTimeout <= 0 ? future.get()
                    : future.get(connectTimeout, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException | ExecutionException e) {
            // Interruption and connect failure are both reported as DispatcherException naming the
            // address.
            throw new Dispatcher.DispatcherException(String.format(
                    "Error while connecting to %s", addr.toString()), e);
        }
        catch (TimeoutException e) {
            throw new Dispatcher.DispatcherException(String.format(
                    "Connection attempt to %s timed out after %d milliseconds",
                    addr.toString(), connectTimeout), e);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dorrezo.clacks.dispatch.ConnectionGateInformer#inform(com.dorrezo.clacks.dispatch.ConnectionGateInformer.Moment, org.glassfish.grizzly.Connection, java.lang.Object) Do nothing (served as NO-OP), override this to implement gate specific filtering logic
     */
    @Override
    public Collection<Object> inform(Moment m, Connection<SocketAddress> conn, Object msg) {
        // Returns the shared empty list. It is fixed-size, so callers cannot add to it.
        return vaccum;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dorrezo.clacks.dispatch.ConnectionGateInformer#cancel() Do nothing (served as NO-OP), override this to implement gate specific logic for cancellation
     */
    @Override
    public Collection<Object> cancel() {
        return vaccum;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dorrezo.clacks.dispatch.ConnectionGate#write(java.lang.Object)
     */

    @Override
    public <M> void write(M message) {
        // Each write asks getConnection() again, so the subclass decides per message which
        // connection is used.
        getConnection().write(message);
    }
}
