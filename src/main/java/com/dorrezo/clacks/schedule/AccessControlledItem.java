/*
 * A schedulable item that also carries per-sack access rules.
 */
package com.dorrezo.clacks.schedule;

public interface AccessControlledItem extends Item, Access {
}
