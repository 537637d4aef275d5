/*
 * Builds a Bundle for a given layout from a JSON object whose "type" field picks the kind. "skip"
 * gives a SkippingBundle, "locum" a LocumBundle, and any other value raises an UNSUPPORTED
 * AssembleException carrying that value.
 */
package com.dorrezo.clacks.assemble;

import com.dorrezo.clacks.io.Bundle;
import com.dorrezo.clacks.io.LocumBundle;
import com.dorrezo.clacks.io.SkippingBundle;
import com.dorrezo.clacks.layout.Layout;
import com.dorrezo.clacks.util.JSONUtil;

import org.json.simple.JSONObject;

public class BundleAssembly
{
	private static final String tagType = "type";

	private static final String tagType_Skip = "skip";
	private static final String tagType_Locum = "locum";

	public static Bundle assemble(JSONObject json, Layout<?> layout)
	{
		String type = (String)JSONUtil.parse(json, tagType);
		
		if (tagType_Skip.equals(type)) {
			return new SkippingBundle(layout);
			
		} else if (tagType_Locum.equals(type)) {
			return new LocumBundle(layout);
			
		} else {
			throw new AssembleException(AssembleException.BreakDownType.UNSUPPORTED, type); 
		}	
	}
}
