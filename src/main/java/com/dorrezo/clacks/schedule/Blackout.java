/*
 * Denies every sack, and combining returns the blackout itself because false AND anything is
 * false.
 */
package com.dorrezo.clacks.schedule;

public class Blackout implements Access {
    @Override
    public boolean hasAccess(int location) {
        return false;
    }

    @Override
    public Access and(Access rhs) {
        return this;
    }
}
