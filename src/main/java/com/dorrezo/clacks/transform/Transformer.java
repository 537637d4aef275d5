/*
 * A single step that converts one value into another; each implementation checks its own input
 * type.
 */
package com.dorrezo.clacks.transform;

public interface Transformer{

  Object transform( Object in );
}
