/*
 * Opens a fresh connection for every request: getConnection closes the previous connection before
 * connecting again, and close shuts the latest one.
 */
package com.dorrezo.clacks.dispatch;

import java.net.SocketAddress;

import org.glassfish.grizzly.Connection;
import org.glassfish.grizzly.SocketConnectorHandler;

public class OpenConnectionGate
	extends AbstractConnectionGate
{
	private Connection<SocketAddress> connection = null;

	public OpenConnectionGate(SocketAddress addr, SocketConnectorHandler handler)
	{
		this(addr, handler, DEFAULT_CONNECT_TIMEOUT);
	}

	public OpenConnectionGate(
			SocketAddress addr,
			SocketConnectorHandler handler,
			int connectTimeout)
	{
		super(addr, handler, connectTimeout);
	}

	/**
	 * Overwriting the field would lose the previous connection, so it is closed first.
	 */
	@Override
	protected Connection<SocketAddress> getConnection()
	{
        if (connection != null)
        {
            connection.closeSilently();
        }
        connection = connectNow();
        return connection;
	}

	@Override
	public void close()
	{
		if (connection != null)
		{
			connection.closeSilently();
		}
	}
}
