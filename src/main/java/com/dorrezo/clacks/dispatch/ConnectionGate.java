package com.dorrezo.clacks.dispatch;

/**
 * Gate through which dispatched messages are written to a connection.
 *
 */
public interface ConnectionGate extends ConnectionGateInformer, AutoCloseable {
    /**
     * Values in milliseconds: 30000 is 30 s to connect, and 60000 is 60 s idle.
     */
    int DEFAULT_CONNECT_TIMEOUT = 30 * 1000;
    int DEFAULT_IDLE_INTERVAL = 60 * 1000;
    int DEFAULT_MAX_PIPELINED_REQS = 256;

    public <M> void write(M message);

    @Override
    public void close();

}
