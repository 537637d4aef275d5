package com.dorrezo.clacks.schedule;

import com.dorrezo.clacks.ClacksException;

/**
 * An unboxer that considers all keys to be equally prioritized.
 * <p>
 * We expect keys to be composed of at least two elements (group and subgroup), the latter of which
 * we take to be the schedule grain.
 *
 */
public class EgalitarianUnboxer implements KeyUnboxer {

    private Object[] keyContents;

    public EgalitarianUnboxer() {
        clear();
    }


    /**
     * Null contents are accepted and leave the unboxer empty. Fewer than two components clear it
     * before throwing, so no earlier key survives the failure.
     */
    @Override
    public void setKey(Key key) {
        keyContents = (Object[]) key.getContents();
        if (keyContents != null && keyContents.length < 2) {
            clear();
            throw new ClacksException("Key must have at least two components");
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
     * Constant whatever the key, matching EgalitarianDecoder.
     */
    @Override
    public int getPriority() {
        return Item.COMMON;
    }

    /**
     * The grain is the subgroup alone, so all keys in one subgroup share a grain.
     */
    @Override
    public String getGrain() {
        return getSubGroup();
    }
}
