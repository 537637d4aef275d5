/*
 * Reads scheduler settings from a JSON array of configuration entries, each a JSON object told
 * apart by its "type" value. The constructor finds the scheduler entry once and keeps it, and the
 * global paths, window, tally and zero settings are read from it on each call. Group and subgroup
 * settings come from a fresh linear scan of the whole array on every call, matching the entry's
 * type and its "group" value. Each getter builds a new object from the JSON on each call instead
 * of caching it.
 */
package com.dorrezo.clacks.schedule;

import com.dorrezo.clacks.ClacksException;
import com.dorrezo.clacks.assemble.SlotSchemeAssembly;
import com.dorrezo.clacks.layout.SlotScheme;
import com.dorrezo.clacks.metronome.MillisTick;
import com.dorrezo.clacks.util.JSONUtil;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The default scheduler configuration.
 */
public class SchedulerJSONConfiguration implements SchedulerConfiguration<ParameterizedTextRecord<SchedulerParameter>> {

    /**
     * The whole configuration array; every element must be a JSONObject, because each lookup casts
     * it without a check.
     */
    private final JSONArray entire;
    /**
     * The first entry whose type is "scheduler"; it is found in the constructor and reused by
     * every global getter.
     */
    private final JSONObject schedulerJson;

    /**
     * JSON keys and values. Group entries use the type "channel" and subgroup entries "campaign",
     * but both name themselves through the same "group" key; "type" also serves as the key-unboxer
     * kind inside the tally object.
     */
    private static final String tagType = "type",
            tagType_Scheduler = "scheduler",
            tagType_Group = "channel",
            tagType_SubGroup = "campaign",
            tagGroup = "group",
            tagWindow = "window",
            tagSackLimit = "sack-limit",
            tagBasePath = "base-path",
            tagSpillPath = "spill-path",
            tagMalformedPath = "malformed-path",
            tagArchivePath = "archive-path",
            tagJournalPath = "journal-path",
            tagTally = "tally",
            tagTallyHeader = "header",
            tagTallyDelim = "delim",
            tagTallyRecordType = "record-type",
            tagTallyKeyUnboxer = "key-unboxer",
            tagTallyKeyUnboxerType = "type",
            tagTallyKeyUnboxerRole = "role",
            tagTallyRecordType_Delimited = "delimited string",
            tagTallyKeyUnboxerType_Flat = "flat",
            tagTallyKeyUnboxerType_Priority = "priority",
            tagZero = "zero",
            tagZeroBuffer = "buffer",
            tagPackStyle = "pack-style",
            tagPackStyle_Continue = "continue",
            tagPackStyle_Repack = "repack",
            tagLayout = "layout",
            tagSlotScheme = "slot-scheme",
            tagReserve = "reserve",
            tagSlots = "slots",
            tagPeriod = "period",
            tagThrottler = "throttler",
            tagRate = "rate";

    /**
     * Looks up the scheduler entry eagerly, so a configuration without one fails here with a
     * ClacksException, not at a later getter.
     */
    public SchedulerJSONConfiguration(JSONArray json) {
        this.entire = json;
        this.schedulerJson = getSchedulerJson(json);
    }

    /**
     * Returns the first matching entry; any later scheduler entries are ignored.
     */
    private JSONObject getSchedulerJson(JSONArray entire) {
        for (Object raw : entire) {
            JSONObject json = (JSONObject) raw;
            String type = (String) JSONUtil.parse(json, tagType);
            if (tagType_Scheduler.equals(type)) {
                return json;
            }
        }
        throw new ClacksException(String.format("Bad configuration: Unable to find %s", tagType_Scheduler));
    }

    /**
     * The key must be non-null, since key.equals is called on it; the first channel entry whose
     * group equals the key wins, and no match throws ClacksException.
     */
    private JSONObject getGroup(String key) {
        for (Object raw : entire) {
            JSONObject json = (JSONObject) raw;
            String type = (String) JSONUtil.parse(json, tagType);
            if (!tagType_Group.equals(type)) {
                continue;
            }
            String group = (String) JSONUtil.parse(json, tagGroup);
            if (!key.equals(group)) {
                continue;
            }
            return json;
        }
        throw new ClacksException(String.format("Bad configuration: Unable to find %s %s", tagType_Group, key));
    }

    /**
     * Same search as getGroup but over campaign entries; a channel and a campaign may share one
     * group name, since the type is checked before the name.
     */
    private JSONObject getSubGroup(String key) {
        for (Object raw : entire) {
            JSONObject json = (JSONObject) raw;
            String type = (String) JSONUtil.parse(json, tagType);
            if (!tagType_SubGroup.equals(type)) {
                continue;
            }
            String group = (String) JSONUtil.parse(json, tagGroup);
            if (!key.equals(group)) {
                continue;
            }
            return json;
        }
        throw new ClacksException(String.format("Bad configuration: Unable to find %s %s", tagType_SubGroup, key));
    }

    @Override
    public Path getBasePath() {
        return Paths.get((String) JSONUtil.parse(schedulerJson, tagBasePath));
    }

    @Override
    public Path getSpillPath() {
        return Paths.get((String) JSONUtil.parse(schedulerJson, tagSpillPath));
    }

    @Override
    public Path getMalformedPath() {
        return Paths.get((String) JSONUtil.parse(schedulerJson, tagMalformedPath));
    }

    @Override
    public Path getArchivePath() {
        return Paths.get((String) JSONUtil.parse(schedulerJson, tagArchivePath));
    }

    @Override
    public Path getJournalPath() {
        return Paths.get((String) JSONUtil.parse(schedulerJson, tagJournalPath));
    }

    @Override
    public ParameterizedTextRecord<SchedulerParameter> getParameterizedRecord() {
        JSONObject tallyJson = (JSONObject) JSONUtil.parse(schedulerJson, tagTally);
        // Only the delimited-string record type is accepted; with the empty fallback, a missing
        // record-type fails the check below and throws ClacksException.
        String recordType = (String) JSONUtil.parse(tallyJson, tagTallyRecordType, "");
        if (!recordType.equals(tagTallyRecordType_Delimited)) {
            throw new ClacksException(String.format("Bad configuration: Unknown record decoder (%s)", recordType));
        }

        String[] header = JSONUtil.parseStringArray(tallyJson, tagTallyHeader);

        JSONObject keyJson = JSONUtil.parseObject(tallyJson, tagTallyKeyUnboxer);
        JSONObject keyRoles = JSONUtil.parseObject(keyJson, tagTallyKeyUnboxerRole);

        String delim = (String) JSONUtil.parse(tallyJson, tagTallyDelim);
        String keyDecoder = (String) JSONUtil.parse(keyJson, tagTallyKeyUnboxerType, "");

        // Pairs each key column with its role value, read from the role object under the
        // parameter's own text (channel, campaign, priority). A priority unboxer keys records by
        // three columns and a flat one by two; any other kind throws.
        Map<SchedulerParameter, String> map = new HashMap<SchedulerParameter, String>();
        if (keyDecoder.equals(tagTallyKeyUnboxerType_Priority)) {
            SchedulerParameter[] keyCols = new SchedulerParameter[]{
                    SchedulerParameter.GROUP,
                    SchedulerParameter.SUBGROUP,
                    SchedulerParameter.PRIORITY
            };

            for (SchedulerParameter col : keyCols) {
                map.put(col, (String) JSONUtil.parse(keyRoles, col.text));
            }

            return new ParameterizedTextRecord<SchedulerParameter>(header, keyCols, map, delim);
        }
        if (keyDecoder.equals(tagTallyKeyUnboxerType_Flat)) {

            SchedulerParameter[] keyCols = new SchedulerParameter[]{
                    SchedulerParameter.GROUP,
                    SchedulerParameter.SUBGROUP
            };

            for (SchedulerParameter col : keyCols) {
                map.put(col, (String) JSONUtil.parse(keyRoles, col.text));
            }

            return new ParameterizedTextRecord<SchedulerParameter>(header, keyCols, map, delim);

        }
        throw new ClacksException(String.format("Bad configuration: Unknown key decoder (%s)", keyDecoder));
    }

    @Override
    public Access getAccess() {
        boolean[] window = JSONUtil.parseBoolArray(schedulerJson, tagWindow);
        return new AccessMask(window);
    }

    @Override
    public Access getGroupAccess(String key) {
        JSONObject json = getGroup(key);
        boolean[] window = JSONUtil.parseBoolArray(json, tagWindow);
        return new AccessMask(window);
    }

    @Override
    public Access getSubGroupAccess(String key) {
        JSONObject json = getSubGroup(key);
        boolean[] window = JSONUtil.parseBoolArray(json, tagWindow);
        return new AccessMask(window);
    }

    @Override
    public KeyUnboxer getKeyUnboxer() {
        // Picks the unboxer from the same key-unboxer type that getParameterizedRecord reads, so
        // the two must stay in step: priority gives ElitistUnboxer and flat gives
        // EgalitarianUnboxer.
        JSONObject tallyJson = JSONUtil.parseObject(schedulerJson, tagTally);
        JSONObject keyUnboxerJson = JSONUtil.parseObject(tallyJson, tagTallyKeyUnboxer);
        String keyDecoder = (String) JSONUtil.parse(keyUnboxerJson, tagTallyKeyUnboxerType, "");
        if (keyDecoder.equals(tagTallyKeyUnboxerType_Priority)) {
            return new ElitistUnboxer();
        }
        if (keyDecoder.equals(tagTallyKeyUnboxerType_Flat)) {
            return new EgalitarianUnboxer();
        }
        throw new ClacksException(String.format("Bad configuration: Unknown key decoder (%s)", keyDecoder));
    }

    @Override
    public int getSubGroupSackLimit(String key) {
        JSONObject json = getSubGroup(key);
        // The sack limit must be a JSON integer, which json-simple yields as Long; the fallback
        // passed is Integer.MAX_VALUE, so intValue leaves it unchanged.
        Long hardLimit = (Long) JSONUtil.parse(json, tagSackLimit, (long) Integer.MAX_VALUE);
        return hardLimit.intValue();
    }

    @Override
    public int getNSlots(String group) {

        JSONObject json = getGroup(group);

        json = (JSONObject) JSONUtil.parse(json, tagLayout);
        json = (JSONObject) JSONUtil.parse(json, tagSlotScheme);

        // slots must be a JSON integer; it is read as Long and narrowed to int.
        return ((Long) JSONUtil.parse(json, tagSlots)).intValue();
    }

    @Override
    public int getSlotVolume(String group) {

        JSONObject json = getGroup(group);
        JSONObject layoutJson = (JSONObject) JSONUtil.parse(json, tagLayout);
        JSONObject slotsJson = (JSONObject) JSONUtil.parse(layoutJson, tagSlotScheme);
        long slots = (Long) JSONUtil.parse(slotsJson, tagSlots);
        long period = (Long) JSONUtil.parse(slotsJson, tagPeriod);

        JSONObject throttleJson = (JSONObject) JSONUtil.parse(layoutJson, tagThrottler);
        // rate and reserve are cast to Double, so they must be written with a decimal point;
        // json-simple parses integer literals as Long and the cast would throw.
        double rate = (Double) JSONUtil.parse(throttleJson, tagRate);

        double reserve = (Double) JSONUtil.parse(layoutJson, tagReserve, 0.);
        // Clamps reserve to [0, 1]: 1.5 becomes 1 and yields volume 0, while -0.2 becomes 0 and
        // keeps the full volume.
        reserve = (reserve > 1.) ? 1. : (reserve < 0.) ? 0. : reserve;

        // period / slots is long division, so it truncates before rate is applied. With slots 4,
        // period 60000, rate 2.5 and reserve 0.2 the result is 15000 * 2.5 / 1000 * 0.8 = 30.
        // Slots of 0 throws ArithmeticException.
        Double volume = (period / slots) * rate / 1000. * (1. - reserve);
        return volume.intValue();
    }

    @Override
    public long getZero() {
        // With no zero object the offset is 0. Otherwise it is the current millisecond of the day
        // in the default time zone plus the buffer, so two calls give different values.
        JSONObject zeroJson = (JSONObject) JSONUtil.parse(schedulerJson, tagZero, null);
        if (zeroJson == null) {
            return 0L;
        }
        long buffer = (Long) JSONUtil.parse(zeroJson, tagZeroBuffer, 0L);
        long zero = DateTime.now().getMillisOfDay();
        return zero + buffer;
    }

    @Override
    public PackStyle getPackStyle(String group) {

        JSONObject json = getGroup(group);
        // A missing pack style falls back to continue; any value other than continue or repack
        // throws.
        String packStyle = (String) JSONUtil.parse(json, tagPackStyle, tagPackStyle_Continue);

        if (tagPackStyle_Continue.equals(packStyle)) {
            return PackStyle.CONTINUE;
        }
        if (tagPackStyle_Repack.equals(packStyle)) {
            return PackStyle.REPACK;
        }
        throw new ClacksException(String.format("Bad configuration: Unknown pack style (%s)", packStyle));
    }

    @Override
    public SlotScheme<Path, MillisTick> getSlotScheme(String key) {

        JSONObject json = getGroup(key);
        JSONObject layoutJson = (JSONObject) JSONUtil.parse(json, tagLayout);
        // The layout's own base-path, not the scheduler-level one, roots the slot scheme.
        String basePath = (String) JSONUtil.parse(layoutJson, tagBasePath);
        JSONObject slotsJson = (JSONObject) JSONUtil.parse(layoutJson, tagSlotScheme);

        return SlotSchemeAssembly.assembleUniform(Paths.get(basePath), slotsJson);
    }
}
