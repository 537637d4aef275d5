/*
 * Turns each outgoing Flimsy into an HTTP/1.1 request and each incoming HTTP response back into a
 * Flimsy inside a Grizzly filter chain. The Builder validates its settings and copies them into
 * the filter through the protected setters, and those setters are the only code that flips
 * useQueryString, hasContent and hasStaticResourcePath. handleWrite builds the request from the
 * fixed URI and from Flimsy metadata, and calls the informer at WRITING and WRITTEN, passing any
 * messages it returns to the failure hook. handleRead gathers packets per connection until the
 * last one arrives, then asks the informer at READING for the matching Flimsy, attaches the
 * packets under RESPONSE_KEY, runs the response hook and informs READ.
 */
package com.dorrezo.clacks.dispatch;

import com.dorrezo.clacks.ClacksException;
import com.dorrezo.clacks.trunk.BareFlimsy;
import com.dorrezo.clacks.trunk.Flimsy;
import com.dorrezo.clacks.util.JSONUtil;

import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.glassfish.grizzly.Buffer;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.filterchain.FilterChainContext;
import org.glassfish.grizzly.filterchain.NextAction;
import org.glassfish.grizzly.http.HttpContent;
import org.glassfish.grizzly.http.HttpPacket;
import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.http.Method;
import org.glassfish.grizzly.http.Protocol;
import org.glassfish.grizzly.http.util.Header;
import org.glassfish.grizzly.memory.Buffers;
import org.glassfish.grizzly.memory.MemoryManager;
import org.json.simple.JSONObject;

/**
 * See the builder class for details on how to configure the
 * dispatcher instance.
 */
public class HTTPDispatchFilter
    extends GatedBaseFilter
{
    /**
     * Metadata key under which handleRead stores the list of HttpPacket objects that made up one
     * response.
     */
    public static final String RESPONSE_KEY = "_response";
    /**
     * Packets received so far, per connection, kept until the final packet of the response
     * arrives; entries are created and removed under responseLock.
     */
    private final Map<Connection<?>,List<HttpPacket>> responseMap = new HashMap<>();
    private final Object responseLock = new Object();

    /**
     * Each hook starts as DispatchHook.dummyHook and is replaced only when the Builder was given
     * one.
     */
    private DispatchHook<FilterChainContext> requestHook = (DispatchHook<FilterChainContext>) DispatchHook.dummyHook;
    private DispatchHook<FilterChainContext> responseHook = (DispatchHook<FilterChainContext>) DispatchHook.dummyHook;
    private DispatchHook<Collection<Object>> failureHook = (DispatchHook<Collection<Object>>) DispatchHook.dummyHook;

    /**
     * Supplies the Host header and either the fixed request path or the base against which a
     * per-message resource path is resolved.
     */
    private URI uri;
    private String resourcePathKey;
    private Method method;
    /**
     * These flags become true only through the matching setter, so an unset key means handleWrite
     * skips that part of the request.
     */
    private boolean useQueryString = false;
    private boolean hasContent = false;
    private boolean hasStaticResourcePath = true;
    private String queryStringKey;
    private String contentKey;
    /**
     * Fixed headers, copied as they are; volatileHeaders instead maps a header name to the
     * metadata key whose value is read from each message. build sets both maps, putting an empty
     * map in place of null.
     */
    private Map<String, String> headers = null;
    private Map<String, String> volatileHeaders = null;

    public static Builder builder()
    {
        return new Builder();
    }

    /**
     * Instances are made through Builder.build, which sets every field the write path reads.
     */
    protected HTTPDispatchFilter()
    {
        resourcePathKey = null;
    }

    protected void setQueryStringKey(String v)
    {
        useQueryString = true;
        queryStringKey = v;
    }

    protected void setContentKey(String v)
    {
        hasContent = true;
        contentKey = v;
    }

    protected void setHeaders(Map<String,String> v)
    {
        headers = v;
    }

    protected void setVolatileHeaders(Map<String,String> v)
    {
        volatileHeaders = v;
    }

    protected void setURI(URI v)
    {
        uri = v;
    }

    /**
     * Choosing a per-message path key turns off the static path taken from uri.
     */
    protected void setResourcePathKey(String v)
    {
        hasStaticResourcePath = false;
        resourcePathKey = v;
    }

    protected void setMethod(Method v)
    {
        method = v;
    }

    protected void setRequestHook(DispatchHook<FilterChainContext> v)
    {
        requestHook = v;
    }

    protected void setResponseHook(DispatchHook<FilterChainContext> v)
    {
        responseHook = v;
    }

    protected void setFailureHook(DispatchHook<Collection<Object>> v)
    {
        failureHook = v;
    }

    /**
     * Converts the Flimsy into a request and lets the informer refuse it before anything is
     * written. It then writes the header packet followed by the body packet and reports any
     * messages the informer hands back. Both exits return the stop action, so the Flimsy never
     * travels further down the chain.
     */
    @Override
    public NextAction handleWrite(FilterChainContext ctx)
    {
        Flimsy flimsy = (Flimsy) ctx.getMessage();
        String path = hasStaticResourcePath
                            ? uri.getPath()
                            : uri.resolve((String) flimsy.getMeta(resourcePathKey)).getPath();
        {
            // An empty path falls back to the root resource.
            String p = path.trim();
            path = (p.length() > 0) ? p : "/";
        }

        HttpRequestPacket.Builder requestBuilder =
            HttpRequestPacket
            .builder()
            .method(method)
            .uri(path)
            .protocol(Protocol.HTTP_1_1)
            .header("Host", uri.getHost());
        // Stays empty when no content key is configured.
        String content = "";

        for (Map.Entry<String,String> pair : headers.entrySet())
        {
            requestBuilder.header(pair.getKey(), pair.getValue());
        }
        // Each volatile header reads its value from the metadata named by the map value: an entry
        // X-Id to msgId sends the message's msgId metadata as the X-Id header.
        for (Map.Entry<String,String> pair : volatileHeaders.entrySet())
        {
            requestBuilder.header(
                    pair.getKey(),
                    (String) flimsy.getMeta(pair.getValue()));
        }
        if (useQueryString)
        {
            requestBuilder.query((String) flimsy.getMeta(queryStringKey));
        }
        if (hasContent)
        {
            content = (String) flimsy.getMeta(contentKey);
            // Content-Length is the byte count of the content in the platform default charset, not
            // its character count.
            requestBuilder.contentLength(content.getBytes().length);
        }
        HttpRequestPacket request = requestBuilder.build();
        Connection<SocketAddress> connection = ctx.getConnection();
        // WRITING is informed before anything is written. A non-empty result means the gate will
        // not take this message, so the returned messages go to the failure hook and the request
        // is dropped.
        Collection<Object> unACKed =
            informer.inform(ConnectionGateInformer.Moment.WRITING, connection, flimsy);
        if (!unACKed.isEmpty())
        {
            failureHook.hookOn(unACKed);
            return ctx.getStopAction();
        }
        // The header packet has to go out before the body packet built from the same request.
        ctx.write(request);
        if (hasContent)
        {
            MemoryManager<?> memoryManager = connection.getTransport().getMemoryManager();
            HttpContent.Builder<?> contentBuilder = request.httpContentBuilder();
            Buffer buffer = Buffers.wrap(memoryManager, content);
            contentBuilder.content(buffer);
            ctx.write(contentBuilder.build());
        }
        // The chain message is swapped for the request before the request hook runs, so the hook
        // sees the HttpRequestPacket and not the Flimsy.
        ctx.setMessage(request);
        requestHook.hookOn(ctx);
        // WRITTEN may return messages that earlier connections left unanswered; they go to the
        // failure hook but do not stop this request.
        Collection<Object> unACKedWritten =
            informer.inform(ConnectionGateInformer.Moment.WRITTEN, connection, flimsy);
        if (!unACKedWritten.isEmpty())
        {
            failureHook.hookOn(unACKedWritten);
        }
        return ctx.getStopAction();
    }

    /**
     * A non-chunked response is complete with its first packet, and a chunked one is complete on
     * the HttpContent marked last. Until then packets are only collected.
     */
    @Override
    public NextAction handleRead(FilterChainContext ctx)
    {
        Connection<SocketAddress> connection = ctx.getConnection();
        final HttpPacket response = ctx.getMessage();
        final List<HttpPacket> packets;

        synchronized (responseLock)
        {
            if (!responseMap.containsKey(connection))
            {
                responseMap.put(connection, new ArrayList<>());
            }
            packets = responseMap.get(connection);
        }

        packets.add(response);

        if (!response.getHttpHeader().isChunked()
            || ((HttpContent)response).isLast())
        {
            // READING lets the gate return the Flimsy that this response answers; when it returns
            // none, a BareFlimsy is used so the hook still receives a message.
            Collection<Object> stored =
                informer.inform(ConnectionGateInformer.Moment.READING, connection, response);
            Flimsy reply =
                stored.isEmpty()
                    ? new BareFlimsy()
                    : (Flimsy) stored.iterator().next();
            reply.setMeta(RESPONSE_KEY, packets);
            ctx.setMessage(reply);
            responseHook.hookOn(ctx);
            // READ is informed after the hook has run. The connection's packet list is then
            // removed, so the next response on the same connection starts with an empty list.
            informer.inform(ConnectionGateInformer.Moment.READ, connection, response);
            synchronized (responseLock)
            {
                responseMap.remove(connection);
            }
        }

        return ctx.getStopAction();
    }

    /**
     * Settings come from withJSON or from the fluent setters, and a later call overwrites an
     * earlier one. build checks the required settings and creates the filter.
     */
    public static final class Builder
    {
        private static final String tagHttpMethod = "method";
        private static final String tagQueryStringKey = "query-string-key";
        private static final String tagContentKey = "content-key";
        private static final String tagResourcePathKey = "resource-path-key";
        private static final String tagHeaders = "http-headers";
        private static final String tagVolatileHeaders = "volatile-http-headers";
        private URI _uri = null;
        private Method _method = null;
        private String _queryStringKey = null;
        private String _contentKey = null;
        private String _resourcePathKey = null;
        private Map<String,String> _headers = null;
        private Map<String,String> _volatileHeaders;
        private DispatchHook<FilterChainContext> _requestHook = null;
        private DispatchHook<FilterChainContext> _responseHook = null;
        private DispatchHook<Collection<Object>> _failureHook = null;
        /**
         * The informer defaults to DEAF, so the null check in build fails only if informer(null)
         * was called.
         */
        private ConnectionGateInformer _informer = ConnectionGateInformer.DEAF;

        protected Builder() {}

        /**
         * Reads the method and five optional keys. An optional entry that is missing is passed
         * null as its default, which overwrites any value set earlier. The URI, the hooks and the
         * informer are never taken from JSON.
         */
        public Builder withJSON(JSONObject json)
        {
            _method = extractMethod(json);
            _queryStringKey = (String) JSONUtil.parse(json, tagQueryStringKey, null);
            _contentKey = (String) JSONUtil.parse(json, tagContentKey, null);
            _resourcePathKey = (String) JSONUtil.parse(json, tagResourcePathKey, null);
            _headers = (Map<String,String>) JSONUtil.parse(json, tagHeaders, null);
            _volatileHeaders = (Map<String,String>) JSONUtil.parse(json, tagVolatileHeaders, null);
            return this;
        }

        /**
         * Only POST, GET and PUT are accepted, matched with case. Anything else, such as lowercase
         * post or an absent entry, throws ClacksException.
         */
        private static Method extractMethod(JSONObject json)
        {
            final String raw = (String) JSONUtil.parse(json, tagHttpMethod);

            if ("POST".equals(raw))
            {
                return Method.POST;
            }
            else if ("GET".equals(raw))
            {
                return Method.GET;
            }
            else if ("PUT".equals(raw))
            {
                return Method.PUT;
            }
            else
            {
                throw new ClacksException(
                        String.format("Unsupported HTTP verb: %s", raw));
            }
        }

        public Builder httpMethod(Method v)
        {
            _method = v;
            return this;
        }

        public Builder queryStringKey(String v)
        {
            _queryStringKey = v;
            return this;
        }

        public Builder contentKey(String v)
        {
            _contentKey = v;
            return this;
        }

        public Builder resourcePathKey(String v)
        {
            _resourcePathKey = v;
            return this;
        }

        public Builder headers(Map<String,String> v)
        {
            _headers = v;
            return this;
        }

        public Builder volatileHeaders(Map<String,String> v)
        {
            _volatileHeaders = v;
            return this;
        }

        public Builder uri(URI v)
        {
            _uri = v;
            return this;
        }

        public Builder requestHook(DispatchHook<FilterChainContext> v)
        {
            _requestHook = v;
            return this;
        }

        public Builder responseHook(DispatchHook<FilterChainContext> v)
        {
            _responseHook = v;
            return this;
        }

        public Builder failureHook(DispatchHook<Collection<Object>> v)
        {
            _failureHook = v;
            return this;
        }

        public Builder informer(ConnectionGateInformer v)
        {
            _informer = v;
            return this;
        }

        /**
         * Method, informer and URI are required. Hooks are applied only when given, so the filter
         * keeps its dummy hooks otherwise.
         */
        public HTTPDispatchFilter build()
        {
            if (_method == null)
            {
                throw new ClacksException("HTTP method not specified");
            }
            if (_informer == null)
            {
                throw new ClacksException("Connection gate not specified");
            }
            if (_uri == null)
            {
                throw new ClacksException("URI not specified");
            }

            HTTPDispatchFilter filter = new HTTPDispatchFilter();
            filter.setMethod(_method);
            filter.setURI(_uri);
            filter.setInformer(_informer);

            if (_requestHook != null)
            {
                filter.setRequestHook(_requestHook);
            }
            if (_responseHook != null)
            {
                filter.setResponseHook(_responseHook);
            }
            if (_failureHook != null)
            {
                filter.setFailureHook(_failureHook);
            }
            // A request body requires a Content-Type fixed header; the key must match
            // Header.ContentType's text exactly.
            if (_contentKey != null)
            {
                if ((_headers == null) || !_headers.containsKey(Header.ContentType.toString()))
                {
                    throw new ClacksException(
                            String.format("Header %s not specified", Header.ContentType.toString()));
                }
                filter.setContentKey(_contentKey);
            }
            if (_queryStringKey != null)
            {
                filter.setQueryStringKey(_queryStringKey);
            }
            if (_resourcePathKey != null)
            {
                filter.setResourcePathKey(_resourcePathKey);
            }

            // Empty maps stand in for null so handleWrite can loop over both without null checks.
            filter.setHeaders(_headers == null ? new HashMap<>() : _headers);
            filter.setVolatileHeaders(_volatileHeaders == null ? new HashMap<>() : _volatileHeaders);

            return filter;
        }
    }
}
