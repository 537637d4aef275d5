/*
 * Sends strings over one raw TCP connection that is opened in the constructor, using a Grizzly
 * transport whose chain converts between bytes and strings in the given charset and passes every
 * string read to a response hook. The constructor builds the transport, starts it and waits for
 * the connection. close() closes that connection and shuts the transport down. If connecting
 * fails, the transport is shut down before the exception propagates.
 */
package com.dorrezo.clacks.dispatch;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainBuilder;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;
import org.glassfish.grizzly.filterchain.TransportFilter;
import org.glassfish.grizzly.nio.NIOTransport;
import org.glassfish.grizzly.nio.transport.TCPNIOTransportBuilder;
import org.glassfish.grizzly.utils.StringFilter;

/**
 * A reusable class for creating a raw TCP dispatcher to a given endpoint
 *
 */
public class BaseTCPDispatcher implements Dispatcher<String> {
    private final NIOTransport transport;
    private final Connection<String> connection;

    /**
     * Create a dispatcher to a TCP endpoint
     *
     * @param host host name
     * @param port port on the host
     */
    public BaseTCPDispatcher(String host, int port) {
        // Defaults are UTF-8, the gate default connect timeout of 30000 ms, and a no-op response
        // hook that discards every reply.
        this(host, port, Charset.forName("UTF-8"), ConnectionGate.DEFAULT_CONNECT_TIMEOUT, (DispatchHook<String>) DispatchHook.dummyHook);
    }

    public BaseTCPDispatcher(String host, int port, Charset charset, int timeout, DispatchHook<String> responseHook) {
        transport = buildTransport(charset, responseHook);
        try {
            connection = connect(transport, host, port, timeout);
        }
        catch (Dispatcher.DispatcherException e) {
            // No dispatcher is left to close, so the started transport is shut down here.
            transport.shutdown();
            throw e;
        }
    }

    @Override
    public void send(String message) {
        connection.write(message);
    }

    private static NIOTransport buildTransport(Charset charset, final DispatchHook<String> responseHook) {
        FilterChainBuilder builder = FilterChainBuilder.stateless();
        // Add TransportFilter, which is responsible
        // for reading and writing data to the connection
        builder.add(new TransportFilter());

        // StringFilter is responsible for Buffer <-> String conversion
        builder.add(new StringFilter(charset));

        // Last filter in the chain: it gets each decoded string read from the socket, passes it to
        // the response hook, and continues with the invoke action.
        builder.add(new BaseFilter() {
            @Override
            public NextAction handleRead(FilterChainContext ctx) {
                responseHook.hookOn((String) ctx.getMessage());
                return ctx.getInvokeAction();
            }
        });
        NIOTransport transport = TCPNIOTransportBuilder.newInstance().build();
        transport.setProcessor(builder.build());

        return transport;

    }

    /**
     * Starts the transport, then blocks on the connect future; a timeout of 0 waits without limit,
     * and any other value is taken as milliseconds. Each failure, including a failed start, is
     * wrapped in a DispatcherException naming host and port, which the constructor catches to shut
     * the transport down.
     */
    private static Connection<String> connect(NIOTransport transport, String host, int port, int timeout) {
        Connection<String> connection = null;

        try {
            transport.start();

            Future<Connection> future = transport.connect(host, port);

            connection = timeout == 0 ? future.get() : future.get(timeout, TimeUnit.MILLISECONDS);
        }
        catch (IOException e) {
            throw new Dispatcher.DispatcherException(String.format("Could not connect to %s:%d", host, port), e);
        }
        catch (ExecutionException e) {
            throw new Dispatcher.DispatcherException(String.format("Error while connecting to %s:%d", host, port), e);
        }
        catch (InterruptedException e) {
            throw new Dispatcher.DispatcherException(String.format("Connection attempt(to %s:%d) interrupted", host, port), e);
        }
        catch (TimeoutException e) {
            throw new Dispatcher.DispatcherException(String.format("Connections attempt(to %s:%d) timed out", host, port), e);
        }

        return connection;
    }

    @Override
    public void close() throws Exception {
        // closeSilently closes the connection without reporting errors, and the transport is then
        // stopped at once.
        connection.closeSilently();
        transport.shutdownNow();
    }

}
