package com.dorrezo.clacks.schedule;

/**
 * Chosen per subgroup through SchedulerConfiguration.getPackStyle.
 */
public enum PackStyle {

    /**
     * Assign values for the next available slots, based on the current usage.
     */
    CONTINUE,
    /**
     * Recompute values for the next available slots.
     */
    REPACK

}
