/*
 * A per-sack permission check that can be combined with another access by logical AND.
 */
package com.dorrezo.clacks.schedule;

public interface Access {
    boolean hasAccess(int sackIndex);

    Access and(Access rhs);
}
