/*
 * Wraps a Transformer, built from the same JSON object, in a TransformationLink. With neither
 * "transform-source" nor "transform-sink" present it returns a BasicLink; otherwise it returns a
 * MetaLink carrying both names, one of which may be null.
 */
package com.dorrezo.clacks.assemble;

import com.dorrezo.clacks.transform.BasicLink;
import com.dorrezo.clacks.transform.MetaLink;
import com.dorrezo.clacks.transform.TransformationLink;
import com.dorrezo.clacks.transform.Transformer;
import com.dorrezo.clacks.util.JSONUtil;

import org.json.simple.JSONObject;

public class TransformationLinkAssembly
{
	public static final String tagSource = "transform-source";
	public static final String tagSink = "transform-sink";

	public static TransformationLink assemble(JSONObject json)
	{
		Transformer transformer = TransformationAssembly.assemble(json);
		
		String sourceMeta = (String)JSONUtil.parse(json, tagSource, null);
		String sinkMeta = (String)JSONUtil.parse(json, tagSink, null);
				
		if (sourceMeta == null && sinkMeta == null) {
			return new BasicLink(transformer);
		} else {
			return new MetaLink(transformer, sourceMeta, sinkMeta);
		}
	}
}
