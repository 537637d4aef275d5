/*
 * Feeds a flimsy's message through the wrapped transformer and stores the result back as the
 * message.
 */
package com.dorrezo.clacks.transform;

import com.dorrezo.clacks.trunk.Flimsy;

/**
* TransformationLink that transforms the flimsy's message directly.
*/
public class BasicLink implements TransformationLink{

  private final Transformer transformer;

  public BasicLink( Transformer transformer ){
    this.transformer = transformer;
  }

  public void transform( Flimsy flimsy ){
    // If the transformer throws, the exception propagates and the message keeps its old value.
    flimsy.setMessage( transformer.transform( flimsy.getMessage() ) );
  }
}
