package com.dorrezo.clacks.schedule;

/**
 * Parameters of the default text-based scheduling procedure, each named by the
 * text used for it in the configuration.
 */
public enum SchedulerParameter {

    GROUP("channel"),
    SUBGROUP("campaign"),
    PRIORITY("priority");

    public final String text;

    SchedulerParameter(String text) {
        this.text = text;
    }

    /**
     * Returns null for unknown text. It is an instance method, so it must be called through some
     * constant.
     */
    public SchedulerParameter decode(String text) {
        for (SchedulerParameter p : SchedulerParameter.values()) {
            if (p.text.equals(text)) {
                return p;
            }
        }
        return null;
    }
}
