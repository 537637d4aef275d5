/*
 * Builds a Selector from JSON, supporting only the "weighted round robin" type. Its "split" array
 * of integer weights is copied into an int array for Selectors.newWeightedRoundRobinSelector.
 */
package com.dorrezo.clacks.assemble;

import com.dorrezo.clacks.io.Selector;
import com.dorrezo.clacks.io.Selectors;
import com.dorrezo.clacks.util.JSONUtil;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class SelectorAssembly
{
	public static final String tagType = "type";
	
	public static final String tagType_WRR = "weighted round robin";
	public static final String tagSplit = "split";
	
	public static Selector assemble(JSONObject json)
	{
		String type = (String)JSONUtil.parse(json, tagType);
		
		if (tagType_WRR.equals(type)) {
			return SelectorAssembly.assembleWeightedRoundRobin(json);
			
		} else {
			throw new AssembleException(AssembleException.BreakDownType.UNSUPPORTED, type);
		}
	}
	
	public static Selector assembleWeightedRoundRobin(JSONObject json)
	{
		JSONArray rawSplit = JSONUtil.parseArray(json, tagSplit);
		int n = rawSplit.size();
		// An empty split is rejected with MALFORMED. The weight values themselves are not
		// range-checked here.
		if (n < 1) {
			throw new AssembleException(AssembleException.BreakDownType.MALFORMED, "Split array cannot be empty");
		}
		
		int[] weights = new int[n];
		
		for (int i = 0; i < n; ++i) {
			// Each entry must be a JSON integer or the Long cast fails; for example, split [3, 1]
			// gives weights {3, 1}.
			weights[i] = ((Long)rawSplit.get(i)).intValue();
		}
		
		return Selectors.newWeightedRoundRobinSelector(weights);
	}
}
