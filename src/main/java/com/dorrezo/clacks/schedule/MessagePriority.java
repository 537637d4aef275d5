package com.dorrezo.clacks.schedule;

/**
 * A priority decoder that ranks message types from most to least important as follows:
 * <ol>
 * <li>offers</li>
 * <li>rewards</li>
 * <li>reminders</li>
 * </ol>
 * Unknown types get the lowest priority.
 *
 */
public class MessagePriority implements PriorityDecoder<String> {

    /**
     * Declaration order differs from rank. decode returns the priority field, not the ordinal, so
     * offers (0) beat rewards (1), which beat reminders (2).
     */
    private static enum MessageType {
        OFFER("1", 0), REMINDER("2", 2), REWARD("3", 1);

        private final String raw;
        private final int priority;

        private MessageType(String raw, int priority) {
            this.raw = raw;
            this.priority = priority;
        }
    }

    @Override
    public int decode(String raw) {
        // A null or unmatched raw value falls through to the lowest priority.
        for (MessageType type : MessageType.values()) {
            if (type.raw.equals(raw)) {
                return type.priority;
            }
        }
        return Item.COMMON;
    }
}
