/*
 * Provides typed getters over a json-simple object. Each array reader fetches through parse, so an
 * absent key raises MISSING before any cast. The reader then casts element by element into a new
 * Java array of the same length, so an empty JSON array gives an empty array.
 */
package com.dorrezo.clacks.util;

import com.dorrezo.clacks.assemble.AssembleException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Reads values from a json-simple object. A required key that is absent throws AssembleException
 * of type MISSING naming the key; a value of the wrong type throws ClassCastException.
 */
public class JSONUtil
{
	public static Object parse(JSONObject json, String key)
	{
		if (!json.containsKey(key)) {
			throw new AssembleException(AssembleException.BreakDownType.MISSING, key);
		}
		// A key that is present with a JSON null passes the check and returns null.
		return json.get(key);
	}

	public static Object parse(JSONObject json, String key, Object fallback)
	{
		// Unlike the two-argument form, a present key holding null returns null, not the fallback.
		return json.containsKey(key) ? json.get(key) : fallback;
	}

	public static JSONObject parseObject(JSONObject json, String key)
	{
		return (JSONObject)parse(json, key);
	}

	public static JSONArray parseArray(JSONObject json, String key)
	{
		return (JSONArray)parse(json, key);
	}

	public static int[] parseIntArray(JSONObject json, String key)
	{
		JSONArray array = parseArray(json, key);
		int[] values = new int[array.size()];
		for (int i = 0; i < values.length; ++i) {
			// json-simple parses whole numbers as Long, so each is narrowed with intValue:
			// 3000000000 becomes -1294967296. A number written as 2.0 parses as Double and fails
			// the cast.
			values[i] = ((Long)array.get(i)).intValue();
		}
		return values;
	}

	public static String[] parseStringArray(JSONObject json, String key)
	{
		JSONArray array = parseArray(json, key);
		String[] values = new String[array.size()];
		for (int i = 0; i < values.length; ++i) {
			values[i] = (String)array.get(i);
		}
		return values;
	}

	public static boolean[] parseBoolArray(JSONObject json, String key)
	{
		JSONArray array = parseArray(json, key);
		boolean[] values = new boolean[array.size()];
		for (int i = 0; i < values.length; ++i) {
			// A null element fails the unboxing with NullPointerException rather than
			// ClassCastException.
			values[i] = (Boolean)array.get(i);
		}
		return values;
	}
}
