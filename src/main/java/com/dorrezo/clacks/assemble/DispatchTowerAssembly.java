/*
 * Turns a JSON object into a Tower that dispatches over HTTP, accepting only the "HTTP" type. The
 * whole JSON object, not a sub-field, goes to the BaseHTTPDispatcher builder together with the
 * request and response hooks. The built dispatcher is then wrapped in an HTTPDispatchTower.
 */
package com.dorrezo.clacks.assemble;

import com.dorrezo.clacks.dispatch.BaseHTTPDispatcher;
import com.dorrezo.clacks.dispatch.DispatchHook;
import com.dorrezo.clacks.trunk.HTTPDispatchTower;
import com.dorrezo.clacks.trunk.Tower;
import com.dorrezo.clacks.util.JSONUtil;

import org.json.simple.JSONObject;

public class DispatchTowerAssembly
{
	private static final String tagType = "type";
	private static final String tagType_HTTP = "HTTP";
	
	public static Tower assemble(JSONObject json, DispatchHook requestHook, DispatchHook responseHook)
	{
		String type = (String)JSONUtil.parse(json, tagType);
		// The comparison is case-sensitive, so "http" or any other value raises UNSUPPORTED.
		if (!tagType_HTTP.equals(type)) {
			throw new AssembleException(AssembleException.BreakDownType.UNSUPPORTED, type);
		}
		
		return assembleHTTPDispatchTower(json, requestHook, responseHook);
	}
	
	public static Tower assembleHTTPDispatchTower(JSONObject json, DispatchHook requestHook, DispatchHook responseHook)
	{
		return new HTTPDispatchTower(BaseHTTPDispatcher.builder().withJSON(json).requestHook(requestHook).responseHook(responseHook).build());
	}

}
