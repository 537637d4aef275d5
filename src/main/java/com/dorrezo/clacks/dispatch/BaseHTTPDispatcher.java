/*
 * Dispatches Flimsy messages over HTTP or HTTPS through a Grizzly TCP transport, where every send
 * is handed to a ConnectionGate that writes it to a connection. The nested Builder gathers a URI,
 * filter, hooks, gate and SSL flag, either directly or from JSON. Its build() creates the filter
 * and builds the transport with that filter at the end of its chain. It then derives the socket
 * address, assembles the gate on that transport, links the filter back to the gate as its
 * informer, and starts the transport. Closing runs cancel, then closes the gate, then shuts the
 * transport down.
 */
package com.dorrezo.clacks.dispatch;

import com.dorrezo.clacks.ClacksException;
import com.dorrezo.clacks.assemble.GateAssembly;
import com.dorrezo.clacks.trunk.Flimsy;
import com.dorrezo.clacks.util.JSONUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;

import org.glassfish.grizzly.filterchain.BaseFilter;
import org.glassfish.grizzly.filterchain.FilterChainBuilder;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.TransportFilter;
import org.glassfish.grizzly.http.HttpClientFilter;
import org.glassfish.grizzly.nio.NIOTransport;
import org.glassfish.grizzly.nio.transport.TCPNIOTransportBuilder;
import org.glassfish.grizzly.ssl.SSLFilter;
import org.json.simple.JSONObject;

public class BaseHTTPDispatcher implements Dispatcher<Flimsy> {
    private NIOTransport transport;
    private ConnectionGate gate;
    /**
     * Defaults to the shared no-op hook, so cancel() works even when the builder was given no
     * cancel hook; the cast is unchecked because dummyHook is typed with a wildcard.
     */
    private DispatchHook<Collection<Object>> cancelHook = (DispatchHook<Collection<Object>>) DispatchHook.dummyHook;

    /**
     * Obtain a builder for constructing specified types of BaseHTTPDispatcher
     *
     * @return
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Protected so instances come from Builder.build(), which sets the transport and gate that
     * send, cancel and close rely on.
     */
    protected BaseHTTPDispatcher() {

    }

    @Override
    public void send(Flimsy message) {
        gate.write(message);
    }

    public void cancel() {
        // Whatever collection the gate's cancel() returns is passed to the cancel hook; with the
        // default no-op hook it is simply dropped.
        cancelHook.hookOn(gate.cancel());
    }

    @Override
    public void close() throws Exception {
        // Cancel runs before the gate is closed so the hook still gets the gate's result, and the
        // transport is shut down last, after the gate that was assembled on it.
        cancel();
        gate.close();
        transport.shutdownNow();
    }

    protected BaseHTTPDispatcher setTransport(NIOTransport transport) {
        this.transport = transport;
        return this;
    }

    protected BaseHTTPDispatcher setGate(ConnectionGate gate) {
        this.gate = gate;
        return this;
    }

    protected BaseHTTPDispatcher setCancelHook(DispatchHook<Collection<Object>> cancelHook) {
        this.cancelHook = cancelHook;
        return this;
    }

    /**
     * Filter chain order is transport I/O, then the HTTP client codec, then the given filter, so
     * the given filter sees decoded HTTP messages on read and its writes are encoded on the way
     * out.
     */
    private static NIOTransport buildTransport(ConnectionGate gate, BaseFilter HTTPFilter) {
        FilterChainBuilder builder = FilterChainBuilder.stateless();

        builder.add(new TransportFilter());
        builder.add(new HttpClientFilter());
        builder.add(HTTPFilter);
        NIOTransport transport = TCPNIOTransportBuilder.newInstance().build();
        transport.setProcessor(builder.build());

        return transport;
    }

    /**
     * Same chain as buildTransport with an SSLFilter between the transport filter and the HTTP
     * codec, so bytes are decrypted before HTTP parsing and encrypted after HTTP encoding.
     */
    private static NIOTransport buildSSLTransport(ConnectionGate gate, BaseFilter HTTPFilter) {
        FilterChainBuilder builder = FilterChainBuilder.stateless();

        builder.add(new TransportFilter());
        builder.add(new SSLFilter());
        builder.add(new HttpClientFilter());
        builder.add(HTTPFilter);
        NIOTransport transport = TCPNIOTransportBuilder.newInstance().build();
        transport.setProcessor(builder.build());

        return transport;
    }

    /**
     * Customizable builder for various types of BaseHTTPDispatchers
     */
    public static class Builder {
        /**
         * Must be set, by uri() or withJSON(), before build(), which reads its host, port and
         * scheme.
         */
        private URI _uri = null;
        private GatedBaseFilter _filter;
        private ConnectionGate _gate;
        /**
         * Gate definition read by withJSON; build() uses it only when no gate was set with gate().
         */
        private JSONObject _gateJSON = null;
        /**
         * Receives the URI, hooks and JSON options only when no ready-made filter was given
         * through filter().
         */
        private HTTPDispatchFilter.Builder _filterBuilder;
        private DispatchHook<FilterChainContext> _requestHook;
        private DispatchHook<FilterChainContext> _responseHook;
        private DispatchHook<Collection<Object>> _failureHook;
        private DispatchHook<Collection<Object>> _cancelHook;
        private boolean _ssl;

        private static final String tagHost = "host";
        private static final String tagPort = "port";
        private static final String tagGate = "gate";

        protected Builder() {

            _gate = null;
            _filter = null;
            _requestHook = null;
            _responseHook = null;
            _failureHook = null;
            _cancelHook = null;
            _ssl = false;
            _filterBuilder = HTTPDispatchFilter.builder();
        }

        /**
         * URI to dispatch messages to
         *
         * @param uri
         * @return
         */
        public Builder uri(URI uri) {
            this._uri = uri;
            return this;
        }

        /**
         * Filter to be used in the dispatch
         *
         * @param filter
         * @return
         */
        public Builder filter(GatedBaseFilter filter) {
            this._filter = filter;
            return this;
        }

        /**
         * Hook for 'request' event of the dispatch
         *
         * @param hook
         * @return
         */
        public Builder requestHook(DispatchHook<FilterChainContext> hook) {
            this._requestHook = hook;
            return this;
        }

        /**
         * Hook for 'response' event of the dispatch
         *
         * @param hook
         * @return
         */
        public Builder responseHook(DispatchHook<FilterChainContext> hook) {
            this._responseHook = hook;
            return this;
        }

        /**
         * Hook for 'failed' event of the dispatch
         *
         * @param hook
         * @return
         */
        public Builder failureHook(DispatchHook<Collection<Object>> hook) {
            this._failureHook = hook;
            return this;
        }

        /**
         * Hook for 'cancel' event of the dispatch
         *
         * @param hook
         * @return
         */
        public Builder cancelHook(DispatchHook<Collection<Object>> hook) {
            this._cancelHook = hook;
            return this;
        }

        /**
         * Throttling gate for the dispatch
         *
         * @param gate
         * @return
         */
        public Builder gate(ConnectionGate gate) {
            this._gate = gate;
            return this;
        }

        /**
         * 'True' if the dispatch is over SSL
         *
         * @param ssl
         * @return
         */
        public Builder ssl(boolean ssl) {
            this._ssl = ssl;
            return this;
        }

        /**
         * Helper method for creating the dispatch from JSON parameters
         *
         * @param params
         * @return
         */
        public Builder withJSON(JSONObject params) {
            String host = (String) JSONUtil.parse(params, tagHost);
            Integer port = ((Long) JSONUtil.parse(params, tagPort, -1L)).intValue();

            try {
                this.uri(port == -1 ? new URI(host) : new URI(host + ":" + port));
            }
            catch (URISyntaxException e) {
                throw new ClacksException(String.format(
                        "Could not construct a valid URI from: (%s, %d)", host,
                        port), e);
            }

            // Optional; when null, build() falls back to an open gate.
            _gateJSON = (JSONObject) JSONUtil.parse(params, tagGate, null);

            // The same JSON also configures the default filter builder, which is only used if no
            // filter() is set before build().
            _filterBuilder.withJSON(params);

            // SSL is inferred from the host string's prefix, so an earlier ssl(false) is
            // overridden here, while a later ssl() call still wins.
            if (host.startsWith("https")) {
                this.ssl(true);
            }

            return this;
        }

        /**
         * Construct the dispatch with all the provided parameters
         *
         * @return
         */
        public BaseHTTPDispatcher build() {
            // A filter passed through filter() is used as is, and the URI and hooks set on this
            // builder are then not applied to it.
            if (_filter == null) {
                _filterBuilder.uri(_uri);

                if (_requestHook != null) {
                    _filterBuilder.requestHook(_requestHook);
                }
                if (_responseHook != null) {
                    _filterBuilder.responseHook(_responseHook);
                }
                if (_failureHook != null) {
                    _filterBuilder.failureHook(_failureHook);
                }

                _filter = _filterBuilder.build();
            }

            BaseHTTPDispatcher dispatcher = new BaseHTTPDispatcher();
            // Construct the transport
            if (_ssl) {
                // The transport is built before the gate because the gate is assembled on
                // dispatcher.transport further down.
                dispatcher.setTransport(buildSSLTransport(_gate, _filter));
            }
            else {
                dispatcher.setTransport(buildTransport(_gate, _filter));
            }

            // A URI without a port uses its scheme's default: 443 for https, 80 otherwise.
            int port = _uri.getPort() != -1 ? _uri.getPort() : ("https".equals(_uri.getScheme()) ? 443 : 80);
            // Creating an InetSocketAddress from a host name resolves it here, at build time.
            SocketAddress addr = new InetSocketAddress(_uri.getHost(), port);

            // If a gate is not specified, just use open gate
            if (_gate == null) {
                _gate = (_gateJSON == null) ? GateAssembly.assembleOpenGate(addr, dispatcher.transport) : GateAssembly.assemble(_gateJSON, addr, dispatcher.transport);
            }
            dispatcher.setGate(_gate);

            // Set up filter to receive feedback from gate
            _filter.setInformer(_gate);

            // Without a cancel hook the dispatcher keeps its no-op default.
            if (_cancelHook != null) {
                dispatcher.setCancelHook(_cancelHook);
            }

            try {
                // Started only after the gate and the filter's informer are in place; a failed
                // start surfaces as a DispatcherException.
                dispatcher.transport.start();
            }
            catch (IOException e) {
                throw new Dispatcher.DispatcherException("Error while starting transport", e);
            }

            return dispatcher;
        }
    }
}
