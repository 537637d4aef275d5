/*
 * Builds a SlotScheme rooted at a given base path from JSON. Only "uniform" is supported, and it
 * produces a PathsWithUniformDuration from a slot count, period, file prefix and offset.
 */
package com.dorrezo.clacks.assemble;

import com.dorrezo.clacks.layout.PathsWithUniformDuration;
import com.dorrezo.clacks.layout.SlotScheme;
import com.dorrezo.clacks.util.JSONUtil;

import java.nio.file.Path;

import org.json.simple.JSONObject;

public class SlotSchemeAssembly
{
	public static final String tagType = "type";
	
	public static final String tagType_Uniform = "uniform";
	
	public static final String tagUniform_Slots = "slots";
	public static final String tagUniform_Period = "period";
	public static final String tagUniform_Prefix = "prefix";
	public static final String tagUniform_Offset = "offset";
	
	public static SlotScheme assemble(Path basePath, JSONObject json)
	{
		String type = (String)JSONUtil.parse(json, tagType);
		if (tagType_Uniform.equals(type)) {
			return assembleUniform(basePath, json);
		} else {
			throw new AssembleException(AssembleException.BreakDownType.UNSUPPORTED, type);
		}
	}

	public static PathsWithUniformDuration assembleUniform(Path basePath, JSONObject json)
	{
		// Only slots has no default: period falls back to DAY_IN_MILLIS, prefix to SLOT_PREFIX and
		// offset to zero.
		Long slots = (Long)JSONUtil.parse(json, tagUniform_Slots);
		// Period and offset stay Long and go to the constructor as they are, while slots is
		// narrowed to int.
		Long period = (Long)JSONUtil.parse(json, tagUniform_Period, PathsWithUniformDuration.DAY_IN_MILLIS);
		String prefix = (String)JSONUtil.parse(json, tagUniform_Prefix, PathsWithUniformDuration.SLOT_PREFIX);
		Long offset = (Long)JSONUtil.parse(json, tagUniform_Offset, 0L);
		
		// The constructor takes offset before prefix, which is the reverse of the read order
		// above.
		return new PathsWithUniformDuration(basePath, slots.intValue(), period, offset, prefix);
	}
}
