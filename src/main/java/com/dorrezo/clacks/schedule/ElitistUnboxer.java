package com.dorrezo.clacks.schedule;

import com.dorrezo.clacks.ClacksException;

/**
 * An unboxer that considers some keys to be more prioritized than others.
 * <p>
 * We expect keys to be composed of at least three elements (group, subgroup and message type).
 * The message type is decoded into a priority.
 * <p>
 * Priority preferences are hard-coded in {@link MessagePriority}.
 *
 */
public class ElitistUnboxer implements KeyUnboxer {

    private Object[] keyContents;
    /**
     * Shared by all instances; MessagePriority holds no per-key state.
     */
    private static final PriorityDecoder<String> decoder = new MessagePriority();

    public ElitistUnboxer() {
        clear();
    }


    /**
     * Null contents leave the unboxer empty. Fewer than three components clear it before throwing.
     */
    @Override
    public void setKey(Key key) {
        keyContents = (Object[]) key.getContents();
        if (keyContents != null && keyContents.length < 3) {
            clear();
            throw new ClacksException("Key must have at least three components");
        }
    }

    @Override
    public void clear() {
        keyContents = null;
    }

    @Override
    public String getGroup() {
        if (keyContents == null) {
            return null;
        }
        return (String) keyContents[0];
    }


    @Override
    public String getSubGroup() {
        if (keyContents == null) {
            return null;
        }
        return (String) keyContents[1];
    }

    /**
     * With no key, reports the lowest priority, the same as an unknown message type.
     */
    @Override
    public int getPriority() {
        if (keyContents == null) {
            return Item.COMMON;
        }
        return decoder.decode((String) keyContents[2]);
    }

    /**
     * For subgroup "S" and message type "1" the grain is "S_0", and an unknown type gives
     * "S_2147483647". Types with equal priority share a grain.
     */
    @Override
    public String getGrain() {
        if (keyContents == null) {
            return null;
        }
        // The grain combines the subgroup with the decoded priority
        return String.format("%s_%d", (String) keyContents[1], getPriority());
    }
}
