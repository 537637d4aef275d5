/*
 * Stores an item's copy count, priority and per-copy volume as fixed values and passes every
 * access question to the wrapped Access. The shorter constructors fill in defaults: priority
 * Item.COMMON and volume 1.
 */
package com.dorrezo.clacks.schedule;

/**
 * An item with a fixed number of copies, priority and volume, whose access checks are delegated to
 * a given {@link Access}.
 *
 */
public class ItemHeap implements AccessControlledItem {

    private final int copies;
    private final int volume;
    private final int priority;
    private final Access access;

    public ItemHeap(int copies, Access access) {
        this(copies, Item.COMMON, access);
    }

    public ItemHeap(int copies, AccessControlledItem item) {
        // Takes the given item's priority and access checks, but the copy count is the one passed
        // in and the volume is reset to 1 rather than taken from the item.
        this(copies, item.getPriority(), item);
    }

    public ItemHeap(int copies, int priority, Access access) {
        this(copies, priority, 1, access);
    }


    public ItemHeap(int copies, int priority, int volume, Access access) {
        // Zero copies or zero volume are accepted; only negative values are rejected, and priority
        // is never checked.
        if (copies < 0) {
            throw new IllegalArgumentException(
                    String.format("Number of copies must be non-negative: %d", copies));
        }
        if (volume < 0) {
            throw new IllegalArgumentException(
                    String.format("Volume must be non-negative: %d", volume));
        }
        this.copies = copies;
        this.volume = volume;
        this.priority = priority;
        this.access = access;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public int getCopies() {
        return copies;
    }

    @Override
    public int getVolume() {
        return volume;
    }

    @Override
    public boolean hasAccess(int sackIndex) {
        return access.hasAccess(sackIndex);
    }

    @Override
    public Access and(Access rhs) {
        return access.and(rhs);
    }
}
