package com.dorrezo.clacks.schedule;

/**
 * An unboxer looks at keys and extracts relevant data required for scheduling.
 * <p>
 * Implementations may interpret group and subgroup data in keys however they like.
 *
 */
public interface KeyUnboxer {

    /**
     * @param key The key to be unboxed.
     */
    public void setKey(Key key);

    /**
     * @return The group of the current key.
     */
    public String getGroup();

    /**
     * @return The subgroup under the group for the current key.
     */
    public String getSubGroup();

    /**
     * @return A measure of importance of the current key. Lower values indicate higher priority.
     */
    public int getPriority();

    /**
     * @return The schedule grain of the current key.
     */
    public String getGrain();

    /**
     * Forget the current key.
     */
    public void clear();
}
