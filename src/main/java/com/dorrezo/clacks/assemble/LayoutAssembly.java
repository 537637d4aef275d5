/*
 * Builds a Layout from JSON, choosing by "type" between a LayoutOverflowingSlotsWithBypass and a
 * SimpleLayout. Both read a required base path plus optional post actions, journal path and
 * throttler. The overflowing layout also needs a slot scheme, selector and metronome, each
 * delegated to its own assembly class with the sub-object under its key. Optional parts are set on
 * the builder only when their key is present, so otherwise the builder's defaults apply.
 */
package com.dorrezo.clacks.assemble;

import com.dorrezo.clacks.io.PathAction;
import com.dorrezo.clacks.io.Selector;
import com.dorrezo.clacks.journal.FileBackedJournal;
import com.dorrezo.clacks.journal.Journal;
import com.dorrezo.clacks.layout.Layout;
import com.dorrezo.clacks.layout.LayoutOverflowingSlotsWithBypass;
import com.dorrezo.clacks.layout.SimpleLayout;
import com.dorrezo.clacks.layout.SlotScheme;
import com.dorrezo.clacks.metronome.Ticker;
import com.dorrezo.clacks.util.JSONUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A layout assembler builds a layout given the configuration
 * object representing the target layout.
 */
public class LayoutAssembly
{
	private static final String tagType = "type";
	
	private static final String tagType_Standard = "overflowing slots with bypass";
	private static final String tagType_Simple = "simple layout";
	
	private static final String tagBasePath = "base-path";
	private static final String tagJournalPath = "journal-path";
	
	private static final String tagSlotScheme = "slot-scheme";
	private static final String tagSelector = "selector";
	private static final String tagTicker = "metronome";
	private static final String tagThrottler = "throttler";
	
	private static final String tagPost = "post-action";
	private static final String tagRollover = "rollover-action";
	
	public static Layout assemble(JSONObject json)
	{
		String type = (String)JSONUtil.parse(json, tagType);
		if (tagType_Standard.equals(type)) {
			return LayoutAssembly.assembleDefault(json);
			
		} else if (tagType_Simple.equals(type)) {
			return LayoutAssembly.assembleSimple(json);
			
		} else {
			throw new AssembleException(AssembleException.BreakDownType.UNSUPPORTED, type);
		}
	}
	
	public static LayoutOverflowingSlotsWithBypass assembleDefault(JSONObject json)
	{
		// The base path is parsed first because both the slot scheme assembly and the builder need
		// it.
		Path basePath = Paths.get((String)JSONUtil.parse(json, tagBasePath));
		
		SlotScheme scheme = SlotSchemeAssembly.assemble(basePath, JSONUtil.parseObject(json, tagSlotScheme));
		Selector selector = SelectorAssembly.assemble(JSONUtil.parseObject(json, tagSelector));
		Ticker ticker = TickerAssembly.assemble(JSONUtil.parseObject(json, tagTicker));
		
		LayoutOverflowingSlotsWithBypass.Builder builder = LayoutOverflowingSlotsWithBypass.builder();
		builder
			.setBasePath(basePath)
			.setSelector(selector)
			.setSlotScheme(scheme)
			.setTicker(ticker);
		
		if (json.containsKey(tagPost)) {
			JSONArray rawPosts = JSONUtil.parseArray(json, tagPost);
			// An action list must be empty or hold exactly one entry per Caste value. For example,
			// with N castes a list of N-1 entries raises MALFORMED, while 0 or N entries pass.
			if (rawPosts.size() != LayoutOverflowingSlotsWithBypass.Caste.values().length && !rawPosts.isEmpty()) {
				throw new AssembleException(AssembleException.BreakDownType.MALFORMED, "Post actions must map onto Caste");
			}
			Map<LayoutOverflowingSlotsWithBypass.Caste, PathAction> post = new HashMap<>();
			for (int i = 0; i < rawPosts.size(); ++i) {
				// Entries map to castes by position, with entry i going to Caste.values()[i], so
				// the list must follow the enum's declaration order.
				post.put(LayoutOverflowingSlotsWithBypass.Caste.values()[i], PathActionAssembler.assemble((JSONObject)rawPosts.get(i)));
			}
			// An empty list yields an empty map that is never passed on, so the builder keeps its
			// own post actions.
			if (!post.isEmpty()) {
				builder.setPostActions(post);
			}
		}

		// Rollover actions follow the same positional, one-per-Caste rule as post actions.
		if (json.containsKey(tagRollover)) {
			JSONArray rawRollovers = JSONUtil.parseArray(json, tagRollover);
			if (rawRollovers.size() != LayoutOverflowingSlotsWithBypass.Caste.values().length && !rawRollovers.isEmpty()) {
				throw new AssembleException(AssembleException.BreakDownType.MALFORMED, "Rollover actions must map onto Caste");
			}
			Map<LayoutOverflowingSlotsWithBypass.Caste, PathAction> rollover = new HashMap<>();
			for (int i = 0; i < rawRollovers.size(); ++i) {
				rollover.put(LayoutOverflowingSlotsWithBypass.Caste.values()[i], PathActionAssembler.assemble((JSONObject)rawRollovers.get(i)));
			}
			if (!rollover.isEmpty()) {
				builder.setRolloverActions(rollover);
			}
		}
		
		if (json.containsKey(tagJournalPath)) {
			// The journal is opened during assembly, so a path it cannot open fails the whole
			// layout build with MALFORMED, keeping the JournalException as the cause.
			try {
			Path journalPath = Paths.get((String)JSONUtil.parse(json, tagJournalPath));
			Journal journal = FileBackedJournal.open(journalPath);
			builder.setJournal(journal);
			} catch (Journal.JournalException e) {
				throw new AssembleException(AssembleException.BreakDownType.MALFORMED, "Cannot create journal", e);
			}
		}
		
		// The throttler object is handed whole to ThrottlerAssembly, which picks the kind by its
		// own type field.
		if (json.containsKey(tagThrottler)) {
			builder.setThrottler(ThrottlerAssembly.assemble(JSONUtil.parseObject(json, tagThrottler)));
		}
		
		return builder.build();
	}

	/**
	 * Configuration for a simplified layout; only a base path
	 * is required, please see {@link com.dorrezo.clacks.layout.SimpleLayout.Builder} 
	 * for valid options.
	 * 
	 * @param json configuration for a simple layout
	 * @return a new built simple layout
	 */
	public static SimpleLayout assembleSimple(JSONObject json)
	{
		Path basePath = Paths.get((String)JSONUtil.parse(json, tagBasePath));
		SimpleLayout.Builder builder = SimpleLayout.builder();
		builder.setBasePath(basePath);
		
		if (json.containsKey(tagPost)) {
			JSONArray rawPosts = JSONUtil.parseArray(json, tagPost);
			// For the simple layout the list holds at most one action. An empty list sets nothing,
			// and two or more entries raise MALFORMED.
			if (!rawPosts.isEmpty()) {
				if (rawPosts.size() != 1) {
					throw new AssembleException(AssembleException.BreakDownType.MALFORMED, "Post actions must map onto Caste");
				}
			
				PathAction post = PathActionAssembler.assemble((JSONObject)rawPosts.get(0));
					builder.setPostAction(post);
			}
		}

		// Journal and throttler handling mirrors assembleDefault, including wrapping a
		// JournalException as MALFORMED.
		if (json.containsKey(tagJournalPath)) {
			try {
			Path journalPath = Paths.get((String)JSONUtil.parse(json, tagJournalPath));
			Journal journal = FileBackedJournal.open(journalPath);
			builder.setJournal(journal);
			} catch (Journal.JournalException e) {
				throw new AssembleException(AssembleException.BreakDownType.MALFORMED, "Cannot create journal", e);
			}
		}
		
		if (json.containsKey(tagThrottler)) {
			builder.setThrottler(ThrottlerAssembly.assemble(JSONUtil.parseObject(json, tagThrottler)));
		}
		
		return builder.build();
	}


}
