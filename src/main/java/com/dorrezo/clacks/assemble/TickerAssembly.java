/*
 * Builds the metronome Ticker for a layout from JSON. "simple duration tick" gives a
 * SimpleDurationTicker and "day zeroed duration tick" a DayZeroedDurationTicker. Neither takes
 * settings, so only the type field is read.
 */
package com.dorrezo.clacks.assemble;

import com.dorrezo.clacks.metronome.DayZeroedDurationTicker;
import com.dorrezo.clacks.metronome.SimpleDurationTicker;
import com.dorrezo.clacks.metronome.Ticker;
import com.dorrezo.clacks.util.JSONUtil;

import org.json.simple.JSONObject;

public class TickerAssembly
{
	public static final String tagType = "type";
	
	public static final String tagType_SimpleClock = "simple duration tick";
	public static final String tagType_DayZeroedClock = "day zeroed duration tick";
	
	public static Ticker assemble(JSONObject json)
	{
		String type = (String)JSONUtil.parse(json, tagType);
		
		if (tagType_SimpleClock.equals(type)) {
			return assembleSimpleClock();
		} else if (tagType_DayZeroedClock.equals(type)) {
			return assembleDayZeroedClock();
			
		} else {
			throw new AssembleException(AssembleException.BreakDownType.UNSUPPORTED, type);
		}
	}

	/**
	 * Public, so a ticker can also be made without any JSON.
	 */
	public static SimpleDurationTicker assembleSimpleClock()
	{
		return new SimpleDurationTicker();
	}
	
	public static DayZeroedDurationTicker assembleDayZeroedClock()
	{
		return new DayZeroedDurationTicker();
	}

}
