/*
 * Builds a Transformer from JSON by "type". "url cast" makes a URLStringArrayEncoder, "split
 * record" makes a StringSplitter with an optional "delim", and "render" makes a
 * JinjaRendererStringArrayRef from a "template" and a "header" list of field names. Unknown types
 * raise UNSUPPORTED. The header is validated here before the renderer is built, so bad input fails
 * as an AssembleException.
 */
package com.dorrezo.clacks.assemble;

import com.dorrezo.clacks.transform.JinjaRendererStringArrayRef;
import com.dorrezo.clacks.transform.StringSplitter;
import com.dorrezo.clacks.transform.Transformer;
import com.dorrezo.clacks.transform.URLStringArrayEncoder;
import com.dorrezo.clacks.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TransformationAssembly
{
	public static final String tagType = "type";
	
	public static final String tagType_SplitRecord = "split record";
	public static final String tagSplitRecordDelim = "delim";
	
	public static final String tagType_URLCast = "url cast";
	
	public static final String tagType_Render = "render";
	public static final String tagRenderTemplate = "template";
	public static final String tagRenderHeader = "header";

	
	public static Transformer assemble(JSONObject json)
	{
		String type = (String)JSONUtil.parse(json, tagType);
		if(tagType_URLCast.equals(type)) {
			return TransformationAssembly.assembleURLCast();
			
		} else if(tagType_SplitRecord.equals(type)) {
			return TransformationAssembly.assembleStringSplitter(json);
			
		} else if (tagType_Render.equals(type)) {
			return TransformationAssembly.assembleRender(json);
			
		} else {
			throw new AssembleException(AssembleException.BreakDownType.UNSUPPORTED, type);
		}
	}
	
	public static URLStringArrayEncoder assembleURLCast()
	{
		return new URLStringArrayEncoder();
	}
	
	public static StringSplitter assembleStringSplitter(JSONObject json)
	{
		// A null default marks an absent delim, in which case the splitter's no-argument
		// constructor supplies its own delimiter.
		String delim = (String)JSONUtil.parse(json, tagSplitRecordDelim, null);

		return (delim == null ? new StringSplitter() : new StringSplitter(delim));
	}
	
	public static JinjaRendererStringArrayRef assembleRender(JSONObject json)
	{
		String template = (String)JSONUtil.parse(json, tagRenderTemplate);
		JSONArray rawHeader = JSONUtil.parseArray(json, tagRenderHeader);
		// The header must have at least one entry, such as ["id", "name"]. An empty array raises
		// MALFORMED with the message "Bad value: header cannot be empty".
		if (rawHeader.size() < 1) {
			throw new AssembleException(AssembleException.BreakDownType.MALFORMED, String.format("%s cannot be empty", tagRenderHeader));
		}
		List<String> sourceFields = new ArrayList<>();
		// Any non-string entry, such as a number, throws a ClassCastException that is rethrown as
		// MALFORMED. A JSON null entry casts without error and is added as null.
		try {
			for (Object raw : rawHeader) {
				sourceFields.add((String)raw);
			}
		} catch (ClassCastException e) {
			throw new AssembleException(AssembleException.BreakDownType.MALFORMED, String.format("%s must be strings", tagRenderHeader));
		}
		
		// sourceFields keeps the header's order.
		return new JinjaRendererStringArrayRef(template, sourceFields);
	}
}
