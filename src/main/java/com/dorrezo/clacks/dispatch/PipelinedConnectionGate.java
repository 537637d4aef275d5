/*
 * Sends requests pipelined over pooled connections and moves to another pooled connection once
 * maxPipelinedReqs writes have gone to the current one. Each connection written to gets a
 * DispatchBatcher in morgue, which counts writes against reads and holds messages that have not
 * yet been answered. The HTTP filter's inform calls drive the gate: WRITING registers a message,
 * READING returns the message a response answers, and WRITTEN hands back paupers, the messages
 * left unanswered on closed connections. When the pool is full, evacuateMorgue retires closed or
 * fully answered connections, and evict forcibly closes one connection to make room.
 */
package com.dorrezo.clacks.dispatch;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.GrizzlyFuture;
import org.glassfish.grizzly.SocketConnectorHandler;
import org.glassfish.grizzly.connectionpool.SingleEndpointPool;

public class PipelinedConnectionGate
    extends AbstractConnectionGate
{
    private static final Logger logger = LogManager.getLogger(PipelinedConnectionGate.class);

    public static final int DEFAULT_POOL_SIZE = 20;
    public static final int DEFAULT_BATCH_SIZE = 10;
    public static final int DEFAULT_BATCH_TIMEOUT = 20000;
    public static final int DEFAULT_MAX_REQUEST_WAIT = 60000;

    /**
     * batchSize and batchTimeout are passed to every new DispatchBatcher.
     */
    private final int batchSize;
    private final int batchTimeout;
    private final int maxPipelinedReqs;
    private final int maxRequestWait;

    /**
     * Counts writes since the current connection was taken and is reset to 0 whenever a connection
     * is taken.
     */
    private int piped;

    private final SingleEndpointPool<SocketAddress> pool;
    private Connection<SocketAddress> connection;
    /**
     * Maps each connection to its batcher and is guarded by morgueLock; a connection stays here
     * after write stops using it until it is retired.
     */
    private final Map<Connection<SocketAddress>,DispatchBatcher> morgue;
    /**
     * Scratch list that evacuateMorgue uses to remove entries after it has finished iterating.
     */
    private final List<Connection<SocketAddress>> graveyard;
    /**
     * Unanswered messages drained from retired connections, waiting to be returned by WRITTEN or
     * cancel; guarded by paupersLock.
     */
    private final List<Object> paupers;

    private final Object morgueLock = new Object();
    private final Object paupersLock = new Object();

    public PipelinedConnectionGate(SocketAddress addr, SocketConnectorHandler handler)
    {
        this(
            addr,
            handler,
            DEFAULT_CONNECT_TIMEOUT,
            DEFAULT_BATCH_TIMEOUT,
            DEFAULT_MAX_REQUEST_WAIT,
            DEFAULT_IDLE_INTERVAL,
            DEFAULT_POOL_SIZE,
            DEFAULT_BATCH_SIZE,
            DEFAULT_MAX_PIPELINED_REQS);
    }

    public PipelinedConnectionGate(
        SocketAddress addr,
        SocketConnectorHandler handler,
        int connectTimeout,
        int batchTimeout,
        int evictInterval,
        int idleInterval,
        int poolSize,
        int batchSize,
        int maxPipelinedReqs)
    {
        super(addr, handler, connectTimeout);
        this.batchSize = batchSize;
        this.batchTimeout = batchTimeout;
        this.maxPipelinedReqs = maxPipelinedReqs;
        // The evictInterval argument becomes the total time meeklyRequestNewConnection waits for
        // the pool.
        this.maxRequestWait = evictInterval;
        this.pool = makePool(addr, handler, poolSize, idleInterval);
        this.morgue = new HashMap<>();
        this.graveyard = new ArrayList<>();
        this.paupers = new ArrayList<>();
        this.piped = 0;
    }

    /**
     * Keep-alive checks run at half the idle interval, so an idle interval of 30000 ms gives a
     * check every 15000 ms.
     */
    private static SingleEndpointPool<SocketAddress> makePool(
        SocketAddress addr,
        SocketConnectorHandler handler,
        int size,
        int idleInterval)
    {
        return SingleEndpointPool
            .builder(SocketAddress.class)
            .connectorHandler(handler)
            .endpointAddress(addr)
            .maxPoolSize(size)
            .keepAliveTimeout(idleInterval, TimeUnit.MILLISECONDS)
            .keepAliveCheckInterval(idleInterval / 2, TimeUnit.MILLISECONDS)
            .build();
    }

    @Override
    protected Connection<SocketAddress> getConnection()
    {
        if (connection == null)
        {
            connection = requestNewConnection();
        }

        return connection;
    }

    /**
     * The increment comes before taking a connection, and taking one resets piped to 0, so each
     * connection receives maxPipelinedReqs writes. With 5, writes 1 to 5 use the first connection
     * and write 6 takes a new one.
     */
    @Override
    public <M> void write(M message)
    {
        if (++piped >= maxPipelinedReqs)
        {
            connection = requestNewConnection();
        }
        getConnection().write(message);
    }

    /**
     * Retires each morgue connection that is closed or whose batcher has as many reads as writes,
     * detaching it from the pool. A closed connection's unanswered messages move to paupers, and
     * an open, fully answered connection is simply closed.
     */
    private void evacuateMorgue()
    {
        synchronized (morgueLock)
        {
            for (Connection<SocketAddress> connection : morgue.keySet())
            {
                DispatchBatcher batcher = morgue.get(connection);
                if (!connection.isOpen()
                    || (batcher.getReads() == batcher.getWrites()))
                {
                    graveyard.add(connection);
                    pool.detach(connection);
                    if (!connection.isOpen())
                    {
                        synchronized (paupersLock)
                        {
                        	paupers.addAll(batcher.drain());
                        }
                    }
                    else
                    {
                        connection.closeSilently();
                    }
                }
            }
            // Entries are removed only after the loop, because removing them from morgue while
            // iterating its key set would throw ConcurrentModificationException.
            for (Connection<SocketAddress> connection : graveyard)
            {
                morgue.remove(connection);
            }
        }
        graveyard.clear();
    }

    /**
     * Closes and detaches the morgue connection whose batcher reports the smallest getAge, then
     * moves its unanswered messages to paupers. Does nothing when morgue is empty.
     */
    private void evict()
    {
        long oldest = Long.MAX_VALUE;
        Connection<SocketAddress> candidate = null;
        DispatchBatcher batcher = null;

        synchronized (morgueLock)
        {
            if (morgue.isEmpty())
            {
                return;
            }

            for (Map.Entry<Connection<SocketAddress>, DispatchBatcher> e :
                morgue.entrySet())
            {
                long age = e.getValue().getAge();
                if (oldest > age)
                {
                	oldest = age;
                	candidate = e.getKey();
                }
            }
	        pool.detach(candidate);
	        candidate.closeSilently();
            batcher = morgue.remove(candidate);
        }

        // The batcher was already removed from morgue, so it is drained outside morgueLock.
        Collection<Object> unAcked = batcher.drain();
        if (!unAcked.isEmpty())
        {
        	synchronized (paupersLock)
        	{
        		paupers.addAll(unAcked);
        	}
        }
    }

    /**
     * Asks the pool at most twice, with one eviction in between. For example, the first request
     * times out, evict frees a slot, and the second request succeeds. If both requests fail it
     * logs the counts and throws DispatcherException.
     */
    private Connection<SocketAddress> requestNewConnection()
    {
        Connection<SocketAddress> newConnection = null;

        for (int attempt = 0; attempt < 2; ++attempt)
        {
            newConnection = meeklyRequestNewConnection();
            if (newConnection != null)
            {
                piped = 0;
                return newConnection;
            }
            if (attempt == 1)
            {
            	break;
            }
	        evict();
        }
        logger.error(
            String.format("Eviction failed [Open: %d, Morgue: %d]",
            pool.getOpenConnectionsCount(), morgue.size()));
        throw new Dispatcher.DispatcherException("Was not able to force an eviction");
    }

    /**
     * Waits on one pool request in 200 ms slices and runs evacuateMorgue before each slice, so
     * retired connections free room in the pool while it waits. A maxRequestWait of 60000 allows
     * 300 slices. Returns null when no connection arrived in time.
     */
    private Connection<SocketAddress> meeklyRequestNewConnection()
    {
        GrizzlyFuture<Connection> future = pool.take();
        Connection<SocketAddress> newConnection = null;
        int timeWaited = 0;

        while (timeWaited < maxRequestWait)
        {
        	evacuateMorgue();
	        try
	        {
	            newConnection = future.get(200, TimeUnit.MILLISECONDS);
	            break;
	        }
	        catch (InterruptedException | ExecutionException e)
	        {
	            throw new Dispatcher.DispatcherException("Error while requesting new connection", e);
	        }
	        catch (TimeoutException e)
	        {
	        	timeWaited += 200;
	        }
        }

        if ((newConnection == null) && !future.cancel(false))
        {
	        // The request completed before it could be cancelled; collect the connection.
	        try
	        {
	            newConnection = future.get();
	        }
	        catch (InterruptedException | ExecutionException e) {}
        }

        return newConnection;
    }

    @Override
    public Collection<Object> inform(
            ConnectionGateInformer.Moment moment,
            Connection<SocketAddress> connection,
            Object message)
    {
        // READ and any other moment return vaccum untouched.
        if ((moment != ConnectionGateInformer.Moment.WRITING)
            && (moment != ConnectionGateInformer.Moment.WRITTEN)
            && (moment != ConnectionGateInformer.Moment.READING))
        {
            return vaccum;
        }

        DispatchBatcher batcher = null;

        synchronized (morgueLock)
        {
            // Only WRITING creates a batcher, so READING on a connection never written through
            // this gate finds null.
            if (moment == ConnectionGateInformer.Moment.WRITING)
            {
                if (!morgue.containsKey(connection))
                {
                    morgue.put(connection, new DispatchBatcher(batchSize, batchTimeout));
                }
            }
            batcher = morgue.get(connection);
        }

        switch (moment)
        {
            case WRITING:
                Collection<Object> reincarnates = vaccum;
                try
                {
                    // A TimeoutException from notifyWrite gives the connection up: it is detached
                    // from the pool, removed from morgue and closed. Its unanswered messages plus
                    // this one are returned, and the filter reports them to the failure hook
                    // instead of writing.
                    batcher.notifyWrite(message);
                }
                catch (TimeoutException e)
                {
                    pool.detach(connection);
                    synchronized (morgueLock)
                    {
                        morgue.remove(connection);
                    }
                    connection.closeSilently();
                    // The next write must not go to the connection just closed.
                    if (this.connection == connection)
                    {
                        this.connection = null;
                    }
                    reincarnates = batcher.drain();
                    reincarnates.add(message);
                }
                return reincarnates;

            case WRITTEN:
                // The list is copied and cleared under one lock, so each pauper is returned by a
                // single WRITTEN call.
                synchronized (paupersLock)
                {
                    if (paupers.isEmpty())
                    {
                        return vaccum;
                    }
                    reincarnates = new ArrayList<>();
                    reincarnates.addAll(paupers);
                    paupers.clear();
                }
                return reincarnates;

            case READING:
                if (batcher == null)
                {
                    return vaccum;
                }
                // notifyRead returns the message this response answers, or null, which yields
                // vaccum.
                Object acked = batcher.notifyRead();
                return (acked == null) ? vaccum : Arrays.asList(acked);

            default:
                return vaccum;
        }
    }

    /**
     * Collects the unanswered messages of every batcher and of paupers into one list, releasing
     * and closing all morgue connections along the way.
     */
    @Override
    public Collection<Object> cancel()
    {
    	Collection<Object> cancelled = new ArrayList<>();

        synchronized (morgueLock)
        {
            for (Connection<?> connection : morgue.keySet())
            {
                DispatchBatcher batcher = morgue.get(connection);
                cancelled.addAll(batcher.drain());
                pool.release(connection);
                if (connection.isOpen())
                {
                    connection.closeSilently();
                }
            }
            morgue.clear();
        }

        synchronized (paupersLock)
        {
        	cancelled.addAll(paupers);
        	paupers.clear();
        }

        return cancelled;
    }

    /**
     * Releases the current connection and every morgue connection back to the pool before closing
     * the pool itself.
     */
    @Override
    public void close()
    {
        if (this.connection != null)
        {
            this.connection.closeSilently();
            pool.release(this.connection);
        }

        synchronized (morgueLock)
        {
            for (Connection<?> connection : morgue.keySet())
            {
            	pool.release(connection);
                if (connection.isOpen())
                {
                    connection.closeSilently();
                }
            }

            morgue.clear();
        }
        pool.close();
    }
}
