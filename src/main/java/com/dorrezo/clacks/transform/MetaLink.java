package com.dorrezo.clacks.transform;

import com.dorrezo.clacks.trunk.Flimsy;

/**
* TransformationLink that transforms the flimsy's meta information and optionally from and
* to specified fields. Note that source and sink specifications are optional.
*/
public class MetaLink implements TransformationLink{

  private final Transformer transformer;
  private String sourceMeta;
  private String sinkMeta;

  public MetaLink( Transformer transformer, String sourceMeta, String sinkMeta ){
    this.transformer = transformer;
    this.sourceMeta = sourceMeta;
    this.sinkMeta = sinkMeta;
  }

  public void transform( Flimsy flimsy ){

    // A null sourceMeta reads the message and a null sinkMeta writes the message, so with both
    // null this acts like BasicLink.
    Object in = (sourceMeta == null ? flimsy.getMessage() : flimsy.getMeta( sourceMeta ));
    Object out = transformer.transform( in );

    if( sinkMeta == null )
      flimsy.setMessage( out );
    else
      flimsy.setMeta( sinkMeta, out );
  }
}
