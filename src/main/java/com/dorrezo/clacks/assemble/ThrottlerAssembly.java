/*
 * Builds a Throttler from JSON by "type", using the "rate" value with a factory in Throttlers.
 * "flexible tps" gives a variable throttler, "rigid tps" a steady one and "burst tps" a burst one.
 * Any other type raises UNSUPPORTED, and the rate is read only after the type has matched.
 */
package com.dorrezo.clacks.assemble;

import com.dorrezo.clacks.throttle.Throttler;
import com.dorrezo.clacks.throttle.Throttlers;
import com.dorrezo.clacks.util.JSONUtil;

import org.json.simple.JSONObject;

public class ThrottlerAssembly
{
	public static final String tagType = "type";
	
	public static final String tagType_FlexibleTPS = "flexible tps";
	public static final String tagType_RigidTPS = "rigid tps";
	public static final String tagType_BurstTPS = "burst tps";
	
	public static final String tagRate = "rate";
	
	public static Throttler assemble(JSONObject json)
	{
		String type = (String)JSONUtil.parse(json, tagType);
		if (tagType_FlexibleTPS.equals(type)) {
			return ThrottlerAssembly.assembleFlexibleThrottler(json);

		} else if (tagType_RigidTPS.equals(type)) {
			return ThrottlerAssembly.assembleRigidThrottler(json);

		} else if (tagType_BurstTPS.equals(type)) {
			return ThrottlerAssembly.assembleBurstThrottler(json);

		} else {
			throw new AssembleException(AssembleException.BreakDownType.UNSUPPORTED, type);
		}
	}
	
	public static Throttler assembleFlexibleThrottler(JSONObject json) {
		// The rate is cast to Double, and json-simple parses numbers without a fraction as Long. A
		// rate written as 10 therefore fails with ClassCastException and must be written as 10.0;
		// the same holds for the other two kinds.
		Double rate = (Double)JSONUtil.parse(json, tagRate);
		return Throttlers.newVariableThrottler(rate);
	}
	
	public static Throttler assembleRigidThrottler(JSONObject json) {
		Double rate = (Double)JSONUtil.parse(json, tagRate);
		return Throttlers.newSteadyThrottler(rate);
	}
	
	public static Throttler assembleBurstThrottler(JSONObject json) {
		Double rate = (Double)JSONUtil.parse(json, tagRate);
		return Throttlers.newBurstThrottler(rate);
	}

}
