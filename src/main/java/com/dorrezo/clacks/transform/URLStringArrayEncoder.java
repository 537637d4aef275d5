/*
 * Runs the single-string URL encoder over each element of an Object[], overwriting the input
 * array's elements and returning that same array.
 */
package com.dorrezo.clacks.transform;

import com.dorrezo.clacks.ClacksException;

/**
* Transformer that url encodes each string element of an array in place.
*/
public class URLStringArrayEncoder implements Transformer{

  private final static URLStringEncoder encoder = new URLStringEncoder();

  public URLStringArrayEncoder(){
  }

  public Object transform( Object in ){
    Object[] inCast = null;

    try{
      // A String[] passes this cast because Java arrays are covariant, so the output of
      // StringSplitter can be passed in directly.
      inCast = (Object[])in;
    }catch( ClassCastException e ){
      throw new ClacksException( String.format( "Transformation expects an Object[] not %s", in.getClass().toString() ), e );
    }

    for( int i = 0; i < inCast.length; ++i ){
      inCast[i] = encoder.transform( inCast[i] );
    }

    return inCast;
  }
}
