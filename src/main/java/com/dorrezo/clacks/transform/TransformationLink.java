package com.dorrezo.clacks.transform;

import com.dorrezo.clacks.trunk.Flimsy;

/**
* Decorates a Transformer with any requisite logic (e.g., regarding from/to meta or the flimsy's
* message) in order to transform a whole or part of a flimsy that serves as input to the Transformer
*/
public interface TransformationLink{

  /**
   * Changes the flimsy in place and returns nothing.
   */
  public void transform( Flimsy flimsy );
}
