/*
 * Builds a ConnectionGate for one socket address and Grizzly connector handler from JSON. The
 * "type" field, read with "open" as its default, selects an OpenConnectionGate or a
 * PipelinedConnectionGate; other values raise UNSUPPORTED. Numeric settings are read as JSON
 * integers, which json-simple yields as Long, and are narrowed to int. Their defaults come from
 * constants on the gate classes.
 */
package com.dorrezo.clacks.assemble;

import com.dorrezo.clacks.dispatch.ConnectionGate;
import com.dorrezo.clacks.dispatch.OpenConnectionGate;
import com.dorrezo.clacks.dispatch.PipelinedConnectionGate;
import com.dorrezo.clacks.util.JSONUtil;

import java.net.SocketAddress;

import org.glassfish.grizzly.SocketConnectorHandler;
import org.json.simple.JSONObject;

public class GateAssembly
{
	private static final String tagType = "type";
	private static final String tagType_Open = "open";
	private static final String tagConnectTimeout = "connect-timeout";

	private static final String tagType_Batch = "pipelined";
	private static final String tagBatchTimeout = "batch-timeout";
	private static final String tagEvictInterval = "evict-interval";
	private static final String tagIdleInterval = "idle-interval";
	private static final String tagMaxConnections = "max-connections";
	private static final String tagBatchSize = "batch-size";
	private static final String tagMaxPipelinedReqs = "max-pipelined-reqs";
	
	
	
	public static ConnectionGate assemble(
			JSONObject json,
			SocketAddress addr, SocketConnectorHandler handler)
	{
		
		String type = (String)JSONUtil.parse(json, tagType, tagType_Open);
			
		if (tagType_Open.equals(type)) {
			return GateAssembly.assembleOpenGate(json, addr, handler);
			
		} else if (tagType_Batch.equals(type)) {
			return GateAssembly.assemblePipelinedGate(json, addr, handler);
			
		} else {
			throw new AssembleException(AssembleException.BreakDownType.UNSUPPORTED, type);
		}
				
	}
	
	/**
	 * Builds an open gate without any JSON, using the constructor that takes no timeout.
	 */
	public static OpenConnectionGate assembleOpenGate(
			SocketAddress addr, SocketConnectorHandler handler)
	{
		return new OpenConnectionGate(addr, handler);
	}
	
	
	public static OpenConnectionGate assembleOpenGate(
			JSONObject json,
			SocketAddress addr, SocketConnectorHandler handler)
	{
		// A null default distinguishes an absent key from a set one. When the key is missing, the
		// constructor without a timeout is used.
		Long timeout = (Long)JSONUtil.parse(json, tagConnectTimeout, null);
		return (timeout == null) ?
				new OpenConnectionGate(addr, handler) :
				new OpenConnectionGate(addr, handler, timeout.intValue());
	}
	
	public static PipelinedConnectionGate assemblePipelinedGate(
			JSONObject json,
			SocketAddress addr, SocketConnectorHandler handler) {
		
		// Each default is widened to long so the Long cast still holds when the key is absent. A
		// fractional value would arrive as Double and fail the cast, and a value beyond int range
		// is truncated by intValue.
		int connectTimeout = ((Long)JSONUtil.parse(json, tagConnectTimeout, (long)ConnectionGate.DEFAULT_CONNECT_TIMEOUT)).intValue();
		int batchTimeout = ((Long)JSONUtil.parse(json, tagBatchTimeout, (long)PipelinedConnectionGate.DEFAULT_BATCH_TIMEOUT)).intValue();
		// The evict-interval key falls back to DEFAULT_MAX_REQUEST_WAIT.
		int evictInterval = ((Long)JSONUtil.parse(json, tagEvictInterval, (long)PipelinedConnectionGate.DEFAULT_MAX_REQUEST_WAIT)).intValue();
		int idleInterval = ((Long)JSONUtil.parse(json, tagIdleInterval, (long)ConnectionGate.DEFAULT_IDLE_INTERVAL)).intValue();
		// The max-connections key supplies the pool size.
		int poolSize = ((Long)JSONUtil.parse(json, tagMaxConnections, (long)PipelinedConnectionGate.DEFAULT_POOL_SIZE)).intValue();
		int batchSize = ((Long)JSONUtil.parse(json, tagBatchSize, (long)PipelinedConnectionGate.DEFAULT_BATCH_SIZE)).intValue();
		int maxPipelinedReqs = ((Long)JSONUtil.parse(json, tagMaxPipelinedReqs, (long)ConnectionGate.DEFAULT_MAX_PIPELINED_REQS)).intValue();
		
		// All seven settings are positional ints, so swapping two of them here would still
		// compile.
		return new PipelinedConnectionGate(addr, handler,
				connectTimeout, batchTimeout, evictInterval, idleInterval, poolSize,
				batchSize, maxPipelinedReqs);
	}

}
